/*
 * Runs one script command per frame for the Stage2 that owns it. The command is a short array:
 * opcode at index 0 and operands after it. handleInput stores the action pressed this frame.
 * execute applies the opcode, clears that stored action and returns true once the command is
 * finished. render draws whatever the command shows. Progress within a command is kept in
 * itemIndex, phase, setupDone, repeatCount and tick, and reset returns these to their starting
 * values. blocking reports whether the current command waits across frames.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptRunner
{
	private Game game;
	private ResourceManager resources;
	/**
	 * Operands after index 0 mean different things for each opcode; execute and render read them
	 * directly with no bounds checks.
	 */
	private short[] command;
	private Stage2 owner;
	/**
	 * -1 means no action is stored; execute sets it back to -1 on every path, so each press is
	 * seen by only one execute call.
	 */
	private int inputCode;
	/**
	 * Entry cursor into the current text list for TEXT and TEXT_ONLY, and the highlighted option
	 * for SELECT OPT.
	 */
	private int itemIndex;
	private int repeatCount;
	/**
	 * setupDone and phase guard one-shot work so first-frame setup is not repeated while a
	 * blocking command waits.
	 */
	private int setupDone;
	/**
	 * Id handed to render for commands 3 and 31 and recorded by several stat and level commands.
	 */
	private int selectedId;
	private int phase;
	/**
	 * Counts execute calls and is passed to dialogueBox.paint.
	 */
	private int tick;
	/**
	 * Set by execute; true for commands that wait on input, movement, scrolling or a counter, and
	 * also for several commands that finish in one call.
	 */
	public boolean blocking;

	public final int getOpcode() { return command[0]; }

	/**
	 * Leaves command and blocking untouched and clears only per-command progress.
	 */
	public final void reset()
	{
		inputCode = -1;
		itemIndex = 0;
		repeatCount = 0;
		setupDone = 0;
		selectedId = 0;
		phase = 0;
		tick = 0;
	}

	public ScriptRunner(short[] command, Stage2 owner)
	{
		this.command = command;
		game = GameCanvasScreen.getGame();
		resources = game.engine;
		this.owner = owner;
	}

	/**
	 * Latches the action pressed this frame for the next execute call; for text, scroll, select
	 * and move commands, actions 2 and 20 also open the board's pause menu.
	 */
	public final void handleInput()
	{
		inputCode = game.pressedAction;

		switch(command[0])
		{
			case 14: //SCROLL_RIGHT
			case 15: //SCROLL_LEFT
			case 8: //SELECT OPT
			case 7: //TEXT
			case 2:
			case 21: //TEXT_ONLY
				switch (game.pressedAction)
				{
					case 2:
					case 20:
						game.board.openPauseMenu();
						break;
				}
				break;
		}
	}

	/**
	 * Returns true when the current command is done; false keeps the same command active for the
	 * next frame.
	 */
	public final boolean execute()
	{
		boolean advance = false;
		tick++;

		switch(command[0])
		{
			case 0: //SET_VAR
				// The flag is stored as a byte, so operand 200 is stored as -56.
				game.flags[command[1]] = (byte) command[2];
				blocking = false;
				advance = true;
				break;

			case 1: //MAP
				// Operands: [1] level code, [2] zero to advance the timer on a level change, [3]
				// and [4] cell, [5] and [6] direction. owner.mode is set to 1 only when the level
				// actually changes.
				game.placeActorAtCell(command[3], command[4]);
				game.setActorDirection(command[5], command[6]);
				if(Game.levelCode != command[1])
				{
					if(command[2]==0) game.advanceTimer(1);
					Game.levelCode = command[1];
					owner.mode = 1;
				}
				blocking = false;
				advance = true;
				break;

			case 2: //MOVE
				blocking = true;
				// Converts the target cell to its pixel centre, for example cell 3 gives 3*16+8 =
				// 56.
				int px = command[1]*16 + 8;
				int py = command[2]*16 + 8;
				game.player.pendingMove = game.directionBetween(game.player.position[0], game.player.position[1], px, py);
				// -1 from directionBetween means the actor has arrived, so the view moves and the script
				// advances; otherwise the actor keeps stepping and this command stays blocking.
				if (game.player.pendingMove != -1)
				{
					int spx = game.player.position[0];
					int spy = game.player.position[1];
					game.player.update();
					// If one update oversteps the target, the position is snapped back to it. For
					// example, starting at x 50 toward 56 and landing on 58 sets x to 56. An axis
					// that is already aligned is forced exactly onto the target.
					if (spx != px)
					{
						if (spx < px)
						{
							if (game.player.position[0] > px)
							{
								game.player.position[0] = px;
							}
						}
						else
						{
							if (game.player.position[0] < px)
							{
								game.player.position[0] = px;
							}
						}
					}
					else
					{
						game.player.position[0] = px;
					}

					if (spy != py)
					{
						if (spy < py)
						{
							if (game.player.position[1] > py)
							{
								game.player.position[1] = py;
							}
						}
						else
						{
							if (game.player.position[1] < py)
							{
								game.player.position[1] = py;
							}
						}
					}
					else
					{
						game.player.position[1] = py;
					}
					// targetPos must match the clamped position, or the next step starts from the
					// unclamped point.
					game.player.targetPos[0] = game.player.position[0];
					game.player.targetPos[1] = game.player.position[1];
				}
				else
				{
					game.player.setState(0);
					game.setActorDirection(command[3],command[4]);
					advance = true;
				}
				break;

			case 3:
				if(phase==0)
				{
					// Sets the item flag once, then waits until confirm (7 or 15) or action 2 or
					// 20 ends the command.
					game.player.itemFlags[command[1]]=1;
					phase = 1;
				}

				selectedId = command[1];
				blocking = true;
				if((inputCode == 7) || (inputCode==15) || (inputCode == 2) || (inputCode == 20)) advance = true;
				break;

			case 4:
				game.player.itemFlags[command[1]] = 0;
				blocking = false;
				advance = true;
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
				// Text lists are resources numbered from 55, and command[1] picks which one.
				String[] lang = ((TextResource)resources.getResource(55 + command[1])).texts;

				if(setupDone==0)
				{
					// An entry with more than one field holds a speaker index in field 0 and the
					// text in field 1; otherwise the whole entry is the text.
					if(game.countFields(lang[itemIndex]) > 1)
					{
						game.dialogueBox.setPagedText(game.splitFieldAt(lang[itemIndex], 1), 1, 449);
					}
					else
					{
						game.dialogueBox.setPagedText(lang[itemIndex], 1, 449);
					}
					setupDone = 1;
				}

				// A confirm press turns the box to its next page first; only a press on the last
				// page moves on to the next entry, and running past the last entry ends the command.
				if ((inputCode == 7) || (inputCode==15))
				{
					if (game.dialogueBox.isLastPage())
					{
						itemIndex++;

						if(itemIndex > lang.length-1) advance=true;
						else
						{
							if(game.countFields(lang[itemIndex]) > 1)
							{
								game.dialogueBox.setPagedText(game.splitFieldAt(lang[itemIndex], 1), 1, 449);
							}
							else
							{
								game.dialogueBox.setPagedText(lang[itemIndex], 1, 449);
							}
						}
					}
					else game.dialogueBox.nextPage();
				}

				if(!advance)
				{
					if(game.countFields(lang[itemIndex]) > 1)
					{
						// If the speaker equals selectedSide, the player plays its talking
						// animation. If the speaker is outside 0..characterCount-1, everyone goes
						// idle. Otherwise that NPC animates and turns toward the player.
						int i = Integer.parseInt(game.splitFieldAt(lang[itemIndex], 0));
						if (i == Game.selectedSide)
						{
							game.player.setState(2);
							game.player.tick++;
							for(int ii=0;ii<game.characterCount;ii++)
							{
								game.sprites[ii].extra = 0;
								game.sprites[ii].animFrame = 0;
							}
						}
						else
						{
							if (i < 0 || i >= game.characterCount)
							{
								game.player.setState(0);
								for (int ii = 0; ii < game.characterCount; ii++)
								{
									game.sprites[ii].extra = 0;
									game.sprites[ii].animFrame = 0;
								}
							}
							else
							{

								game.player.setState(0);
								game.sprites[i].extra = 1;
								game.sprites[i].animFrame++;
								//make the NPC look at the player
								int npcX = game.stageTiles[Game.selectedSide][i][1] * 16 + 8;
								int npcY = game.stageTiles[Game.selectedSide][i][2] * 16 + 8;

								// Compares x minus y of the NPC and the player to pick facing 0 or
								// 1; when the two are equal, the facing is left as it was.
								if ((npcX - npcY) > (game.player.position[0] - game.player.position[1]))
								{
									game.sprites[i].facing = 0;
									game.stageTiles[Game.selectedSide][i][3] = 0;
								}
								if ((npcX - npcY) < (game.player.position[0] - game.player.position[1]))
								{
									game.sprites[i].facing = 1;
									game.stageTiles[Game.selectedSide][i][3] = 1;
								}
							}
						}
					}
					else
					{
						// A single-field entry is narration, so the player and every sprite go
						// idle.
						game.player.setState(0);
						game.player.setState(0);

						for(int ii=0;ii<game.characterCount;ii++)
						{
							game.sprites[ii].extra = 0;
							game.sprites[ii].animFrame = 0;
						}
					}
				}
				else
				{
					// On the call that finishes the command, the player and all sprites are
					// returned to idle.
					game.player.setState(0);
					for(int ii=0;ii<game.characterCount;ii++)
					{
						game.sprites[ii].extra = 0;
						game.sprites[ii].animFrame = 0;
					}
				}
				break;

			case 8: //SELECT OPT
				blocking = true;
				String[] lang8 = ((TextResource)resources.getResource(55 + command[1])).texts;

				// Entry 0 of the list is the heading, so there are lang8.length-1 options. With 4
				// entries, itemIndex ranges 0..2, and moving up from 0 wraps to 2. These early
				// returns skip the clear at the end of execute, so each one clears inputCode
				// itself.
				switch (inputCode)
				{
					case 3:
					case 12:
						itemIndex--;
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
						// Stores the chosen option counted from 1, so the first option writes 1.
						game.flags[command[2]] = (byte) (itemIndex + 1);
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

			case 20:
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
				game.freePlay = 0;
				owner.mode = 2;
				advance = true;
				break;

			case 13:
				blocking = true;
				game.freePlay = 0;
				owner.mode = 3;
				advance = true;
				break;

			case 14: //SCROLL_RIGHT
				blocking = true;
				// Slides 10 pixels per frame until slideX passes screenWidth/2+1. At a width of
				// 240 it stops at 121.
				game.slideX+=10;
				if(game.slideX > game.screenWidth/2+1)
				{
					game.slideX =game.screenWidth/2+1;
					advance = true;
				}
				break;

			case 15: //SCROLL_LEFT
				blocking = true;
				game.slideX-=10;
				if(game.slideX< 0)
				{
					game.slideX =0;
					advance = true;
				}
				break;

			case 16:
				blocking = true;
				if(phase==0)
				{
					// Fills the stat panel once with stat id, current value, delta and a cap taken
					// from stageSpawns row selectedSide*2+1, then applies the delta. Action 2 or
					// 20 ends the command at once; confirm ends it only after stepStatPanel
					// returns true.
					game.initStatPanel(1, 1);
					game.setStatValue(0, 0, command[1]);
					game.setStatValue(1, 0, game.player.values[command[1]]);
					game.setStatValue(2, 0, command[2]);
					game.setStatValue(3, 0, game.stageSpawns[Game.selectedSide*2+1][command[1]]);
					game.clampStatDeltas();
					game.player.addStat(command[1], command[2]);
					phase = 1;
				}
				if ((inputCode == 2) ||(inputCode == 20)) advance = true;
				if (game.stepStatPanel() && ((inputCode == 7) || (inputCode==15))) advance = true;
				break;

			case 17:
				blocking = true;
				if(phase==0)
				{
					game.player.setStat(command[1], command[2]);
					phase = 1;
				}
				selectedId = command[1];
				if ((inputCode == 7) || (inputCode==15)) advance = true;
				break;

			case 18:
				blocking = true;
				if(phase==0)
				{
					// Same flow as command 16, but for levels with a fixed cap of 100.
					game.initStatPanel(0, 1);
					game.setStatValue(0, 0, command[1]);
					game.setStatValue(1, 0, game.player.levels[command[1]]);
					game.setStatValue(2, 0, command[2]);
					game.setStatValue(3, 0, 100);
					game.clampStatDeltas();
					game.player.addLevel(command[1], command[2]);
					phase = 1;
				}
				selectedId = command[1];
				if ((inputCode == 2) ||(inputCode == 20)) advance = true;
				if (game.stepStatPanel() && ((inputCode == 7) || (inputCode==15))) advance = true;
				break;

			case 19:
				blocking = true;
				if(phase==0)
				{
					game.player.setLevel(command[1], command[2]);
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
					// TEXT_ONLY shows field 4 of each entry and has no speaker handling.
					game.dialogueBox.setPagedText(game.splitFieldAt(lang21[itemIndex], 4), 1, 449);
					setupDone = 1;
				}

				if ((inputCode == 7) || (inputCode==15))
				{
					if (game.dialogueBox.isLastPage())
					{
						itemIndex++;
						if(itemIndex > lang21.length-1) advance=true;
						else
						{
							game.dialogueBox.setPagedText(game.splitFieldAt(lang21[itemIndex], 4), 1, 449);
						}
					}
					else game.dialogueBox.nextPage();
				}
				break;

			case 22:
				blocking = true;
				owner.mode = 5;
				game.saveState.clearSessionFlag();
				game.resumingBoard = true;
				Game.savedState = 1;
				advance = true;
				break;

			case 23:
				blocking = true;
				advance = true;
				break;

			case 24:
				blocking = true;
				game.board.pendingLoad = 1;
				advance = true;
				break;

			case 25:
				blocking = true;
				game.board.selectUnit(0);
				advance = true;
				break;

			case 26: //REPEAT x
				blocking = true;
				repeatCount++;
				// The timer advances once per frame, so operand 3 takes three frames.
				game.advanceTimer(1);
				// Advances the time one step per tick for command[1] ticks; reset clears repeatCount,
				// so a fresh pass starts again from zero.
				if(repeatCount>=command[1]) advance = true;
				break;

			case 27: //MOVE_NPC
				blocking = false;
				// stageTiles keeps a record per unit: [0] map, [1] x, [2] y, [3] facing.
				Stage stage= (Stage)game.engine.getResource(1+Game.levelCode);
				// Clears the unit's old tile and wall cell only if its old map is the one
				// loaded; the tiles index [x][y] while board.walls indexes [y][x].
				if(game.stageTiles[Game.selectedSide][command[1]][0] == Game.levelCode)
				{
					stage.tiles[1][game.stageTiles[Game.selectedSide][command[1]][1]][game.stageTiles[Game.selectedSide][command[1]][2]] = null;
					game.board.walls[game.stageTiles[Game.selectedSide][command[1]][2]][game.stageTiles[Game.selectedSide][command[1]][1]] = 0;
				}

				// The unit is placed on the board only if its new map is the loaded one; the
				// record below is updated in every case.
				if(command[2] == Game.levelCode)
				{
					stage.tiles[1][command[3]][command[4]] = game.sprites[command[1]];
					game.board.walls[command[4]][command[3]] = 1;
				}

				game.stageTiles[Game.selectedSide][command[1]][0] = command[2];
				game.stageTiles[Game.selectedSide][command[1]][1] = command[3];
				game.stageTiles[Game.selectedSide][command[1]][2] = command[4];
				game.stageTiles[Game.selectedSide][command[1]][3] = command[5];
				game.sprites[command[1]].facing = command[5];
				advance = true;
				break;

			case 28: //INC_VAR
				game.flags[command[1]] += (byte) command[2];
				blocking = false;
				advance = true;
				break;

			case 29:
				// Each operand unit moves the camera 4 pixels.
				game.board.cameraOffset[1] = command[1]*4;
				blocking = false;
				advance = true;
				break;

			case 30:
				selectedId = command[1];
				blocking = true;
				if(phase==0)
				{
					// Clears the board mark and restarts the popup once; the command ends on
					// action 2 or 20, or on confirm after updatePopup returns true.
					game.boardMarks[command[1]] = 0;
					phase = 1;
					game.resetPopup();
				}
				if ((inputCode == 2) ||(inputCode == 20)) advance = true;
				if (game.updatePopup() && ((inputCode == 7) || (inputCode==15))) advance = true;
				break;

			case 31:
				if(phase==0)
				{
					// Adds 1 to the counter once, then waits for any of the four end actions.
					game.player.addCounter(command[1], 1);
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
				// Updates the first queued entry with the same key; only when none matches is a
				// new entry queued.
				for(int i = 0; i < game.queuedMoves.size(); i++)
				{
					short []current = (short [])game.queuedMoves.elementAt(i);
					if(current[0] == command[1])
					{
						current[1] = command[2];
						advance = true;
						break;
					}
				}
				if(!advance)
				{
					game.queueMove(command[1], command[2]);
					advance = true;
				}
				break;

			case 34: //QUEUE_DEL
				blocking = false;
				for(int i = 0; i < game.queuedMoves.size(); i++)
				{
					short []current = (short [])game.queuedMoves.elementAt(i);
					if(current[0] == command[1])
					{
						game.queuedMoves.removeElementAt(i);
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
				// Clears the board and marks the story as finished in the save state.
				game.board.clear();
				game.saveState.setStoryFinished();
				advance = true;
				break;
		}
		inputCode = -1;
		return advance;
	}

	/**
	 * Scans layer 1 of the loaded stage for Cells whose flag matches. With which 0 it sets value
	 * and recomputes walls: shown (0) blocks the cell, while hidden blocks only where the layer-0
	 * tile is missing or its value 0 is 1 or 2. With which 1 it sets extra. tiles is indexed
	 * [i][j] while walls is indexed [j][i].
	 */
	private void setSpriteState(int flag, int which, int newv)
	{
		Stage stage= (Stage)game.engine.getResource(1+Game.levelCode);

		for(int i=0; i<stage.tiles[1].length; i++)
		{
			for(int j=0; j<stage.tiles[1][i].length; j++)
			{
				if(stage.tiles[1][i][j] != null && ((Cell)stage.tiles[1][i][j]).flag == flag)
				{
					if(which == 0)
					{
						((Cell)stage.tiles[1][i][j]).value = newv;
						if(newv == 0) game.board.walls[j][i] = 1;
						else
						{
							if(stage.tiles[0][i][j] != null)
							{
								if(stage.tiles[0][i][j].getValue(0) == 1 || stage.tiles[0][i][j].getValue(0) == 2)
								{
									game.board.walls[j][i] = 1;
								}
								else
								{
									game.board.walls[j][i] = 0;
								}
							}
							else
							{
								game.board.walls[j][i] = 1;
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
		// A nonzero slideX draws the split screen underneath the command's own output.
		if(game.slideX != 0) game.drawSplitScreen(g, game.slideX);

		String title = null;
		String text = null;
		// Entry 12 of resource 55 holds field-separated labels: field 0 for command 32, 1 for 30,
		// 2 for 3 and 3 for 31.
		title = ((TextResource)resources.getResource(55)).texts[12];

		switch(command[0])
		{
			// Commands with nothing of their own to show draw only the HUD and soft key 4.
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
				game.drawHud(g);
				game.drawSoftKey(g, 4);
				break;

			case 3:
				text = game.splitFieldAt(title, 2);
				game.drawMessageFrame(g, text, -1, selectedId);
				game.drawHud(g);
				game.drawSoftKey(g, 2);
				break;

			case 7:
				int lines = 0;
				String[] lang = ((TextResource)resources.getResource(55 + command[1])).texts;

				if(game.countFields(lang[itemIndex]) > 1)
				{
					// The speaker's stage name is drawn 60 pixels above the area just over the
					// footer.
					int i = Integer.parseInt(game.splitFieldAt(lang[itemIndex], 0));
					game.drawStageName(g, i, game.screenHeight-game.footerHeight-2-60);
				}

				game.dialogueBox.paint(g, true, tick);
				game.drawHud(g);
				game.drawSoftKey(g, 4);
				break;

			case 8:
				String[] lang8 = ((TextResource)resources.getResource(55 + command[1])).texts;
				// Each entry is wrapped to screenWidth-14 and the line counts are summed to size
				// the box. With a font height of 10 and 5 lines, the height is 11*5-1+12 = 66, and
				// the box sits just above the footer.
				String[][] lines8 = new String[lang8.length][];
				for(int i=0;i<lines8.length;i++) lines8[i] = null;

				int lineCount = 0;
				int which = -1;

				for(int i=0;i<lang8.length;i++)
				{
					if(game.countFields(lang8[i]) > 1)
					{
						String entryText = game.splitFieldAt(lang8[i], 1);
						// Only the heading entry's field 0 supplies the stage name drawn above the
						// box.
						if(i==0)
						{
							which = Integer.parseInt(game.splitFieldAt(lang8[i], 0));
						}
						lines8[i] = ByteUtils.wrapText(entryText, game.screenWidth-4-10, 449);
					}
					else lines8[i] = ByteUtils.wrapText(lang8[i], game.screenWidth-4-10, 449);

					lineCount += lines8[i].length;
				}
				int boxWidth = game.screenWidth-4;
				int boxHeight = (ByteUtils.fontHeight(449) + 1) * lineCount - 1 + 12;
				int boxY = game.screenHeight-game.footerHeight-2-boxHeight;

				if(which>-1) game.drawStageName(g, which,boxY);

				game.drawFramedBox(g, 2, boxY, boxWidth, boxHeight, 448, 12, 12, true, false);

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

						ByteUtils.drawStringAligned(g, lines8[i][j], 7, boxY+5+(ByteUtils.fontHeight(449)+1)*lineIndex, 0, textFont);
						lineIndex++;
					}
				}
				game.drawHud(g);
				game.drawSoftKey(g, 4);
				break;

			case 16:
				game.drawStatPanel(g);
				game.drawHud(g);
				game.drawSoftKey(g, 2);
				break;

			// Commands 17 and 19 draw nothing, not even the HUD.
			case 17:
				break;

			case 18:
				game.drawStatPanel(g);
				game.drawHud(g);
				game.drawSoftKey(g, 2);
				break;

			case 19:
				break;

			case 21:
				game.dialogueBox.paint(g, true, tick);
				game.drawHud(g);
				game.drawSoftKey(g, 4);
				break;

			case 30:
				text = game.splitFieldAt(title, 1);
				game.drawPopup(g, text);
				game.drawHud(g);
				game.drawSoftKey(g, 2);
				break;

			case 31:
				text = game.splitFieldAt(title, 3);
				game.drawMessageFrame(g, text, selectedId, -1);
				game.drawHud(g);
				game.drawSoftKey(g, 2);
				break;

			case 32:
				text = game.splitFieldAt(title, 0);
				game.drawPopup(g, text);
				game.drawHud(g);
				game.drawSoftKey(g, 2);
				break;
		}
	}
}
