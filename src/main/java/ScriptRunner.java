import javax.microedition.lcdui.Graphics;

/**
 * Runs one script command (command[0] is the opcode, the rest its operands); execute is called
 * each tick until it returns true, and reset must be called before reusing the runner for another
 * pass.
 */
public final class ScriptRunner
{
	private GameScreen engine;
	private ResourceManager resources;
	private short[] command;
	private Stage2 state;
	private int inputCode;
	private int itemIndex;
	private int repeatCount;
	private int setupDone;
	private int selectedId;
	private int phase;
	private int tick;
	public boolean blocking;

	public final int getOpcode() { return command[0]; }

	public final void reset()
	{
		// -1 means no key pressed; every input test below compares against real action codes, so
		// -1 never triggers an advance.
		inputCode = -1;
		itemIndex = 0;
		repeatCount = 0;
		setupDone = 0;
		selectedId = 0;
		phase = 0;
		tick = 0;
	}

	public ScriptRunner(short[] command, Stage2 state)
	{
		this.command = command;
		engine = GameCanvasScreen.getInstance();
		resources = ((GameCanvasScreen)engine).engine;
		this.state = state;
	}

	/**
	 * Latches the action pressed this frame for the next execute call; for text, scroll, select
	 * and move commands, actions 2 and 20 also flush the grid.
	 */
	public final void handleInput()
	{
		inputCode = ((GameCanvasScreen)engine).pressedAction;

		switch(command[0])
		{
			case 14: //SCROLL_RIGHT
			case 15: //SCROLL_LEFT
			case 8: //SELECT OPT
			case 7: //TEXT
			case 2:
			case 21: //TEXT_ONLY
				switch (((GameCanvasScreen)engine).pressedAction)
				{
					case 2:
					case 20:
						engine.grid.flush();
						break;
				}
				break;
		}
	}

	public final boolean execute()
	{
		boolean advance = false;
		tick++;

		switch(command[0])
		{
			case 0: //SET_VAR
				engine.vars[command[1]] = (byte) command[2];
				blocking = false;
				advance = true;
				break;

			case 1: //MAP
				engine.setView(command[3], command[4]);
				engine.moveView(command[5], command[6]);
				if(GameScreen.currentMap != command[1])
				{
					if(command[2]==0) engine.showPanel(1);
					GameScreen.currentMap = command[1];
					state.mode = 1;
				}
				blocking = false;
				advance = true;
				break;

			case 2: //MOVE
				blocking = true;
				// Tile coordinates become pixel centres: tile 3 gives 3*16+8 = 56.
				int px = command[1]*16 + 8;
				int py = command[2]*16 + 8;
				engine.actor.hit = engine.findHit(engine.actor.pos[0], engine.actor.pos[1], px, py);
				// -1 from findHit means the actor has arrived, so the view moves and the script
				// advances; otherwise the actor keeps stepping and this command stays blocking.
				if (engine.actor.hit != -1)
				{
					int spx = engine.actor.pos[0];
					int spy = engine.actor.pos[1];
					engine.actor.resetMove();
					// After one step, clamp each axis so the actor never overshoots the target in
					// its direction of travel; an axis already on target is pinned to it.
					if (spx != px)
					{
						if (spx < px)
						{
							if (engine.actor.pos[0] > px)
							{
								engine.actor.pos[0] = px;
							}
						}
						else
						{
							if (engine.actor.pos[0] < px)
							{
								engine.actor.pos[0] = px;
							}
						}
					}
					else
					{
						engine.actor.pos[0] = px;
					}

					if (spy != py)
					{
						if (spy < py)
						{
							if (engine.actor.pos[1] > py)
							{
								engine.actor.pos[1] = py;
							}
						}
						else
						{
							if (engine.actor.pos[1] < py)
							{
								engine.actor.pos[1] = py;
							}
						}
					}
					else
					{
						engine.actor.pos[1] = py;
					}
					// lastPos must match the clamped position, or the next step starts from the
					// unclamped point.
					engine.actor.lastPos[0] = engine.actor.pos[0];
					engine.actor.lastPos[1] = engine.actor.pos[1];
				}
				else
				{
					engine.actor.setMode(0);
					engine.moveView(command[3],command[4]);
					advance = true;
				}
				break;

			case 3:
				// phase keeps the flag write to the first tick only, while the command waits for
				// one of the confirm or cancel actions.
				if(phase==0)
				{
					engine.actor.flags[command[1]]=1;
					phase = 1;
				}

				selectedId = command[1];
				blocking = true;
				if((inputCode == 7) || (inputCode==15) || (inputCode == 2) || (inputCode == 20)) advance = true;
				break;

			case 4:
				engine.actor.flags[command[1]] = 0;
				blocking = false;
				advance = true;;
				break;

			case 5: //UNHIDE
				setSpriteState(command[1], 0, 0);
				blocking = false;
				advance = true;
				break;

			case 6: //HIDE
				setSpriteState(command[1], 0, 1);
				blocking = false;
				advance = true;
				break;

			case 7: //TEXT
				blocking = true;
				int lines = 0;
				// Text tables start at resource 55; command[1] selects the table, and itemIndex
				// walks its entries in order.
				String[] lang = ((TextResource)resources.getResource(55 + command[1])).texts;

				if(setupDone==0)
				{
					// An entry with more than one line carries a number on line 0 and the shown
					// text on line 1.
					if(engine.countLines(lang[itemIndex]) > 1)
					{
						String text = engine.pickText(lang[itemIndex], 1);
						engine.textBox.show(text, 1, 449);
					}
					else
					{
						engine.textBox.show(lang[itemIndex], 1, 449);
					}
					setupDone = 1;
				}

				// A confirm press finishes the typing animation first; only a press after isDone
				// moves on to the next entry, and running past the last entry ends the command.
				if ((inputCode == 7) || (inputCode==15))
				{
					if (engine.textBox.isDone())
					{
						itemIndex++;

						if(itemIndex > lang.length-1) advance=true;
						else
						{
							if(engine.countLines(lang[itemIndex]) > 1)
							{
								String text = engine.pickText(lang[itemIndex], 1);
								engine.textBox.show(text, 1, 449);
							}
							else
							{
								engine.textBox.show(lang[itemIndex], 1, 449);
							}
						}
					}
					else engine.textBox.skip();
				}

				// The numeric line of the current entry decides who speaks: the current level
				// number puts the actor in mode 2, a valid unit index selects that unit, and
				// anything else clears every selection.
				if(!advance)
				{
					if(engine.countLines(lang[itemIndex]) > 1)
					{
						String what = engine.pickText(lang[itemIndex], 0);
						// The numeric line must hold an integer, or parseInt throws.
						int i = Integer.parseInt(what);
						if (i == GameScreen.currentLevel)
						{
							engine.actor.setMode(2);
							engine.actor.visits++;
							for(int ii=0;ii<engine.unitCount;ii++)
							{
								engine.units[ii].selected = 0;
								engine.units[ii].hits = 0;
							}
						}
						else
						{
							if (i < 0 || i >= engine.unitCount)
							{
								engine.actor.setMode(0);
								for (int ii = 0; ii < engine.unitCount; ii++)
								{
									engine.units[ii].selected = 0;
									engine.units[ii].hits = 0;
								}
							}
							else
							{

								engine.actor.setMode(0);
								engine.units[i].selected = 1;
								engine.units[i].hits++;
								//make the NPC look at the player
								int npcX = engine.slots[GameScreen.currentLevel][i][1] * 16 + 8;
								int npcY = engine.slots[GameScreen.currentLevel][i][2] * 16 + 8;

								// Facing is picked by comparing x minus y for the unit and the
								// actor; when they are equal, the direction is left unchanged.
								if ((npcX - npcY) > (engine.actor.pos[0] - engine.actor.pos[1]))
								{
									engine.units[i].dir = 0;
									engine.slots[GameScreen.currentLevel][i][3] = 0;
								}
								if ((npcX - npcY) < (engine.actor.pos[0] - engine.actor.pos[1]))
								{
									engine.units[i].dir = 1;
									engine.slots[GameScreen.currentLevel][i][3] = 1;
								}
							}
						}
					}
					else
					{
						engine.actor.setMode(0);
						engine.actor.setMode(0);

						for(int ii=0;ii<engine.unitCount;ii++)
						{
							engine.units[ii].selected = 0;
							engine.units[ii].hits = 0;
						}
					}
				}
				else
				{
					engine.actor.setMode(0);
					for(int ii=0;ii<engine.unitCount;ii++)
					{
						engine.units[ii].selected = 0;
						engine.units[ii].hits = 0;
					}
				}
				break;

			case 8: //SELECT OPT
				blocking = true;
				// The last entry of the table is not a selectable option, so the options run from
				// 0 to length-2 and wrap at both ends.
				String[] lang8 = ((TextResource)resources.getResource(55 + command[1])).texts;

				switch (inputCode)
				{
					case 3:
					case 12:
						itemIndex--;
						// Example: with 4 entries, moving up from option 0 wraps to option 2.
						if(itemIndex < 0) itemIndex = lang8.length - 2;
						inputCode = -1;
						return advance;
					case 4:
					case 18:
						itemIndex++;
						if(itemIndex > lang8.length-2) itemIndex = 0;
						inputCode = -1;
						return advance;
					case 7:
					case 15:
						// The chosen option is stored 1-based, so 0 can stand for no choice made.
						engine.vars[command[2]] = (byte) (itemIndex + 1);
						advance = true;
						inputCode = -1;
						return advance;
				}
				inputCode = -1;
				break;

			case 9:
				blocking = false;
				setSpriteState(command[1], 1, command[2]);
				advance = true;
				break;

			case 10:
				blocking = false;
				advance = true;
				break;

			case 11:
				blocking = false;
				advance = true;
				break;

			case 12:
				blocking = true;
				engine.waitTicks = 0;
				state.mode = 2;
				advance = true;
				break;

			case 13:
				blocking = true;
				engine.waitTicks = 0;
				state.mode = 3;
				advance = true;
				break;

			case 14: //SCROLL_RIGHT
				blocking = true;
				engine.scroll+=10;
				// Scrolls 10 pixels per tick and stops, clamped, just past half the screen width.
				if(engine.scroll > ((GameCanvasScreen)engine).screenWidth/2+1)
				{
					engine.scroll =((GameCanvasScreen)engine).screenWidth/2+1;
					advance = true;
				}
				break;

			case 15: //SCROLL_LEFT
				blocking = true;
				engine.scroll-=10;
				if(engine.scroll< 0)
				{
					engine.scroll =0;
					advance = true;
				}
				break;

			case 16:
				blocking = true;
				if(phase==0)
				{
					engine.actor.setTargetA(command[1], command[2]);
					engine.showPanelMode(1, 1);
					engine.setField(0, 0, command[1]);
					engine.setField(1, 0, engine.actor.counts[command[1]]);
					engine.setField(2, 0, command[2]);
					engine.setField(3, 0, engine.tableRows[GameScreen.currentLevel*2+1][command[1]]);
					engine.refresh();
					phase = 1;
				}
				if ((inputCode == 2) ||(inputCode == 20)) advance = true;
				if (engine.isAnimating() && ((inputCode == 7) || (inputCode==15))) advance = true;
				break;

			case 17:
				blocking = true;
				if(phase==0)
				{
					engine.actor.setTargetB(command[1], command[2]);
					phase = 1;
				}
				selectedId = command[1];
				if ((inputCode == 7) || (inputCode==15)) advance = true;
				break;

			case 18:
				blocking = true;
				if(phase==0)
				{
					engine.actor.setTargetC(command[1], command[2]);
					engine.showPanelMode(0, 1);
					engine.setField(0, 0, command[1]);
					engine.setField(1, 0, engine.actor.limits[command[1]]);
					engine.setField(2, 0, command[2]);
					engine.setField(3, 0, 100);
					engine.refresh();
					phase = 1;
				}
				selectedId = command[1];
				if ((inputCode == 2) ||(inputCode == 20)) advance = true;
				if (engine.isAnimating() && ((inputCode == 7) || (inputCode==15))) advance = true;
				break;

			case 19:
				blocking = true;
				if(phase==0)
				{
					engine.actor.setTargetD(command[1], command[2]);
					phase = 1;
				}
				selectedId = command[1];
				if ((inputCode == 7) || (inputCode==15)) advance = true;
				break;

			case 21: //TEXT_ONLY
				blocking = true;
				String[] lang21 = ((TextResource)resources.getResource(55 + command[1])).texts;

				if(setupDone==0)
				{
					String text = engine.pickText(lang21[itemIndex], 4);
					engine.textBox.show(text, 1, 449);
					setupDone = 1;
				}

				if ((inputCode == 7) || (inputCode==15))
				{
					if (engine.textBox.isDone())
					{
						itemIndex++;
						if(itemIndex > lang21.length-1) advance=true;
						else
						{
							String text = engine.pickText(lang21[itemIndex], 4);
							engine.textBox.show(text, 1, 449);
						}
					}
					else engine.textBox.skip();
				}
				break;

			case 22:
				blocking = true;
				state.mode = 5;
				((GameCanvasScreen)engine).sceneManager.stopAll();
				engine.fullRedraw = true;
				GameScreen.nextState = 1;
				advance = true;
				break;

			case 23:
				blocking = true;
				advance = true;
				break;

			case 24:
				blocking = true;
				engine.pendingLoad = 1;
				advance = true;
				break;

			case 25:
				blocking = true;
				engine.grid.select(0);
				advance = true;
				break;

			case 26: //REPEAT x
				blocking = true;
				repeatCount++;
				engine.showPanel(1);
				// Repeats the panel for command[1] ticks; reset clears repeatCount, so a fresh
				// pass starts again from zero.
				if(repeatCount>=command[1]) advance = true;
				break;

			case 27: //MOVE_NPC
				blocking = false;
				Stage stage= (Stage)((GameCanvasScreen)engine).engine.getResource(1+GameScreen.currentMap);
				// Clears the unit's old tile and blocked cell only if its old map is the one
				// loaded; the tiles index [x][y] while grid.blocked indexes [y][x].
				if(engine.slots[GameScreen.currentLevel][command[1]][0] == GameScreen.currentMap)
				{
					stage.tiles[1][engine.slots[GameScreen.currentLevel][command[1]][1]][engine.slots[GameScreen.currentLevel][command[1]][2]] = null;
					engine.grid.blocked[engine.slots[GameScreen.currentLevel][command[1]][2]][engine.slots[GameScreen.currentLevel][command[1]][1]] = 0;
				}

				// Places the unit on the new tile only if its target map is the one loaded; the
				// slot record is updated in either case, so other maps pick up the move when they
				// load.
				if(command[2] == GameScreen.currentMap)
				{
					stage.tiles[1][command[3]][command[4]] = engine.units[command[1]];
					engine.grid.blocked[command[4]][command[3]] = 1;
				}

				engine.slots[GameScreen.currentLevel][command[1]][0] = command[2];
				engine.slots[GameScreen.currentLevel][command[1]][1] = command[3];
				engine.slots[GameScreen.currentLevel][command[1]][2] = command[4];
				engine.slots[GameScreen.currentLevel][command[1]][3] = command[5];
				engine.units[command[1]].dir = command[5];
				advance = true;
				break;

			case 28: //INC_VAR
				// The sum wraps within a byte, so values past 127 become negative.
				engine.vars[command[1]] += (byte) command[2];
				blocking = false;
				advance = true;
				break;

			case 29:
				// Each unit of command[1] is 4 pixels of camera offset.
				engine.cameraOffset = command[1]*4;
				blocking = false;
				advance = true;
				break;

			case 30:
				selectedId = command[1];
				blocking = true;
				if(phase==0)
				{
					engine.doneFlags[command[1]] = (byte)0;
					phase = 1;
					engine.startAnim();
				}
				if ((inputCode == 2) ||(inputCode == 20)) advance = true;
				if (engine.isTaskRunning() && ((inputCode == 7) || (inputCode==15))) advance = true;
				break;

			case 31:
				if(phase==0)
				{
					engine.actor.setTargetE(command[1], 1);
					phase = 1;
				}
				selectedId = command[1];
				blocking = true;
				if ((inputCode == 7) || (inputCode==15) || (inputCode == 2) || (inputCode == 20)) advance = true;
				break;

			case 32:
				blocking = false;
				advance = true;
				break;

			case 33: //QUEUE_ADD
				blocking = false;
				// If an entry with the same key is already queued, its value is updated in place;
				// a new entry is added only when no key matches, so keys stay unique.
				for(int i = 0; i < engine.pending.size(); i++)
				{
					short []current = (short [])engine.pending.elementAt(i);
					if(current[0] == command[1])
					{
						current[1] = command[2];
						advance = true;
						break;
					}
				}
				if(!advance)
				{
					engine.addPending(command[1], command[2]);
					advance = true;
				}
				break;

			case 34: //QUEUE_DEL
				blocking = false;
				// Removing at i shifts the next element into slot i, which is then skipped; two
				// adjacent matches are not both removed in one pass.
				for(int i = 0; i < engine.pending.size(); i++)
				{
					short []current = (short [])engine.pending.elementAt(i);
					if(current[0] == command[1])
					{
						engine.pending.removeElementAt(i);
					}
				}
				advance = true;
				break;

			case 35:
				blocking = false;
				advance = true;
				break;

			case 36:
				blocking = false;
				engine.grid.clear();
				((GameCanvasScreen)engine).sceneManager.finish();
				advance = true;
				break;
		}
		// Input is consumed once per tick, so a key press can advance at most one command and
		// never carries over into the next tick.
		inputCode = -1;
		return advance;
	}

	/**
	 * Changes every layer-1 cell on the current map whose flag matches. With which 0 it sets value
	 * and recomputes blocking: value 0 blocks the cell, otherwise the layer-0 tile decides, where
	 * values 1 or 2, or no tile at all, block. Any other which sets only extra.
	 */
	private void setSpriteState(int flag, int which, int newv)
	{
		Stage stage= (Stage)((GameCanvasScreen)engine).engine.getResource(1+GameScreen.currentMap);

		for(int i=0; i<stage.tiles[1].length; i++)
		{
			for(int j=0; j<stage.tiles[1][i].length; j++)
			{
				if(stage.tiles[1][i][j] != null && ((Cell)stage.tiles[1][i][j]).flag == flag)
				{
					if(which == 0)
					{
						((Cell)stage.tiles[1][i][j]).value = newv;
						if(newv == 0) engine.grid.blocked[j][i] = 1;
						else
						{
							if(stage.tiles[0][i][j] != null)
							{
								if(stage.tiles[0][i][j].getValue(0) == 1 || stage.tiles[0][i][j].getValue(0) == 2)
								{
									engine.grid.blocked[j][i] = 1;
								}
								else
								{
									engine.grid.blocked[j][i] = 0;
								}
							}
							else
							{
								engine.grid.blocked[j][i] = 1;
							}
						}
					}
					else
					{
						((Cell)stage.tiles[1][i][j]).extra = newv;
					}
				}
			}
		}
	}

	public final void render(Graphics g)
	{
		if(engine.scroll != 0) engine.drawScroll(g, engine.scroll);

		String title = null;
		String text = null;
		// Entry 12 of table 55 holds the line-separated labels picked by opcodes 3, 30, 31 and 32.
		title = ((TextResource)resources.getResource(55)).texts[12];

		switch(command[0])
		{
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 20:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 33:
				engine.drawHud(g);
				engine.drawButtons(g, 4);
				break;

			case 3:
				text = engine.pickText(title, 2);
				engine.drawTextAt(g, text, -1, selectedId);
				engine.drawHud(g);
				engine.drawButtons(g, 2);
				break;

			case 7:
				int lines = 0;
				String[] lang = ((TextResource)resources.getResource(55 + command[1])).texts;

				if(engine.countLines(lang[itemIndex]) > 1)
				{
					String what = engine.pickText(lang[itemIndex], 0);
					int i = Integer.parseInt(what);
					engine.drawNumber(g, i, ((GameCanvasScreen)engine).screenHeight-engine.hudHeight-2-60);
				}

				engine.textBox.draw(g, true, tick);
				engine.drawHud(g);
				engine.drawButtons(g, 4);
				break;

			case 8:
				String[] lang8 = ((TextResource)resources.getResource(55 + command[1])).texts;
				// Each entry is wrapped to the box width less padding; the sum of all wrapped
				// lines sets the box height.
				String[][] lines8 = new String[lang8.length][];
				for(int i=0;i<lines8.length;i++) lines8[i] = null;

				int lines8v = 0;
				int which = -1;

				for(int i=0;i<lang8.length;i++)
				{
					if(engine.countLines(lang8[i]) > 1)
					{
						String lang8i = engine.pickText(lang8[i], 1);
						if(i==0)
						{
							String what = engine.pickText(lang8[i], 0);
							which = Integer.parseInt(what);
						}
						lines8[i] = ByteUtils.wrapText(lang8i, ((GameCanvasScreen)engine).screenWidth-4-10, 449);
					}
					else lines8[i] = ByteUtils.wrapText(lang8[i], ((GameCanvasScreen)engine).screenWidth-4-10, 449);

					lines8v += lines8[i].length;
				}
				int ww = ((GameCanvasScreen)engine).screenWidth-4;
				// Example: with a font height of 10 and 5 lines, the height is 11*5-1+12 = 66, and
				// the box sits just above the HUD.
				int hh = (ByteUtils.fontHeight(449) + 1) * lines8v - 1 + 12;
				int yy = ((GameCanvasScreen)engine).screenHeight-engine.hudHeight-2-hh;

				if(which>-1) engine.drawNumber(g, which,yy);

				engine.drawBox(g, 2, yy, ww, hh, 448, 12, 12, true, false);

				// entry 0 is the heading, so option itemIndex is drawn at itemIndex+1
				int lineIndex=0;
				for(int i=0;i<lines8.length;i++)
				{
					for(int j=0;j<lines8[i].length;j++)
					{
						int textFont = 449;
						g.setColor(0xFFFFFF);
						if(i==itemIndex+1)
						{
							textFont = 450;
							g.setColor(0xFF0000);
						}

						ByteUtils.drawStringAligned(g, lines8[i][j], 7, yy+5+(ByteUtils.fontHeight(449)+1)*lineIndex, 0, textFont);
						lineIndex++;
					}
				}
				engine.drawHud(g);
				engine.drawButtons(g, 4);
				break;

			case 16:
				engine.drawMenu(g);
				engine.drawHud(g);
				engine.drawButtons(g, 2);
				break;

			case 17:
				break;

			case 18:
				engine.drawMenu(g);
				engine.drawHud(g);
				engine.drawButtons(g, 2);
				break;

			case 19:
				break;

			case 21:
				engine.textBox.draw(g, true, tick);
				engine.drawHud(g);
				engine.drawButtons(g, 4);
				break;

			case 30:
				text = engine.pickText(title, 1);
				engine.drawLabel(g, text);
				engine.drawHud(g);
				engine.drawButtons(g, 2);
				break;

			case 31:
				text = engine.pickText(title, 3);
				engine.drawTextAt(g, text, selectedId, -1);
				engine.drawHud(g);
				engine.drawButtons(g, 2);
				break;

			case 32:
				text = engine.pickText(title, 0);
				engine.drawLabel(g, text);
				engine.drawHud(g);
				engine.drawButtons(g, 2);
				break;
		}
	}
}
