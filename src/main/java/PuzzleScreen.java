import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Memory minigame.
 * Boosters are shown on a board, then a question about them must be answered.
 */
public final class PuzzleScreen {

	private Game game; //game engine
	private ResourceManager sprites; //sprite manager (resources)
	public int state; //screen state: 0 - gameplay, 1 - pause, 2 - result
	private int cellWidth; //cell width
	private int cellHeight; //cell height
	private int boardY; //board Y offset
	private int round; //current round number
	private int questionY; //question text Y position
	private int timer; //countdown timer
	private short[] slotValues; //bonus values per booster sheet
	private int score; //result bonus
	private int level; //difficulty level (0..6)
	private int answerIndex; //index of the correct booster in answers
	private int cursor; //selected booster index
	private int questionType; //question type (0..3)
	private int pickIndex; //index of the target booster on the board
	private int askedType; //booster type asked about in question type 1
	private int shownCount; //number of shown booster kinds
	private int mostFrequentType; //most frequent booster type
	private byte[] cells; //board cells
	private byte theme; //active booster sheet (0..3)
	private byte[] choices; //answer choices
	private String[] texts; //text resources
	private int phase; //current phase: 0 - countdown, 1 - question, 2 - wait for reveal
	private int frameTick; //animation frame counter
	private byte choiceState; //answer result (0 - correct, 1 - incorrect)
	private boolean rowsDone; //result animation finished
	private int skipRequested; //skip all remaining rounds
	public int offsetY = 0; //extra vertical offset of the board

	/**
	 * Creates the minigame and prepares the first round.
	 */
	public PuzzleScreen()
	{
		try
		{
			game = GameCanvasScreen.getGame();
			sprites = game.engine;
			texts = ((TextResource) sprites.getResource(330)).texts;
			mostFrequentType = 0; //most frequent booster type
			shownCount = 0; //number of shown booster kinds
			choiceState = 0; //answer result (0 - correct, 1 - incorrect)
			answerIndex = 0; //index of the correct booster in answers
			theme = 0; //active booster sheet (0..3)
			pickIndex = 0; //index of the target booster on the board
			askedType = 0; //booster type asked about
			questionType = 0; //question type (0..3)
			cursor = 0; //selected booster index
			timer = 0; //countdown timer
			skipRequested = 0; //skip requested flag
			// Must run before setupRound, which reads level.
			computeLevel(); //compute difficulty level
			// Must exist before setupRound, because prepareChoices writes into it.
			choices = game.newByteArray(3); //answer choices
			setupRound(level); //prepare the first round
			phase = 0; //phase: countdown
			cellWidth = 28; //cell width
			cellHeight = 28; //cell height
			frameTick = 0; //animation frame counter
			// Round is still its default 0 while setupRound picks the sheet, so the first round
			// uses sheet 0.
			round = 0; //round number
			state = 0; //screen state: gameplay
			slotValues = game.newShortArray(4); //bonus values per booster sheet
			score = 0; //result bonus
			rowsDone = false; //result animation flag
		} catch (Exception exception)
		{
			// An exception leaves the screen only partly set up.
			exception.printStackTrace();
		}

	}

	/**
	 * Computes the minigame difficulty level.
	 */
	private void computeLevel()
	{
		//regular mode
		if (game.freePlay == 0)
		{
			int villageLevel = game.player.getStat(0);
			// For example, a stage value of 57 gives 27 and level 2, and any value of 70 or more
			// gives level 4.
			villageLevel -= 30; //offset by 30 so the minimum is 0
			if (villageLevel < 0)
			{
				villageLevel = 0;
			}
			if (villageLevel > 40) //maximum 40 (levels 0..4)
			{
				villageLevel = 40;
			}
			level = villageLevel / 10; //compute a number from 0 to 4
		} else
		{
			//other mode - level is doubled
			level = game.chosenLevel * 2; //difficulty level doubled
		}
	}

	/**
	 * Update the logic.
	 */
	public final void update()
	{
		switch (state)
		{
			//gameplay
			case 0:
				handleInput(); //input
				break;

				//pause menu
			case 1:
				handlePauseMenu();
				break;

				//result
			case 2:
				handleResultInput(); //round completion
				break;
		}

	}

	/**
	 * Handles player input.
	 */
	private void handleInput()
	{
		//open the pause menu
		if (game.pressedAction == 2 || game.pressedAction == 20)
		{
			// The phase switch below still sees this action, but 2 and 20 match none of its cases.
			openPauseMenu(); //open the pause menu
		}
			//skip all remaining rounds
		else if (game.pressedAction == 10 && game.cheatsAllowed)
		{
			// Only sets the flag, and the game ends after the current answer's reveal delay.
			skipRequested = 1; //skipping requested
		}
		//input event
		switch (phase)
		{
			//phase: countdown
			case 0:
				break;

				//phase: question
			case 1:
				//event based on the triggered action
				switch (game.pressedAction)
				{
					//move left
					case 5:
					case 14:
						// The cursor wraps across the answer options in both directions.
						--cursor; //select the previous booster
						//wrap around
						if (cursor < 0)
						{
							cursor = choices.length - 1; //end of the list
						}
						break;

					//move right
					case 6:
					case 16:
						++cursor; //select the next booster
						//wrap around
						if (cursor > choices.length - 1)
						{
							cursor = 0; //beginning of the list
						}
						break;

					//accept
					case 7:
					case 15:
						//correct answer
						if (cursor == answerIndex) //correct answer
						{
							choiceState = 0; //answer result correct
							// The same bonus goes to the sheet total used by the result table, the
							// screen score and, in regular mode, the shared Game.score.
							slotValues[theme] += bonusFor(level); //update the sheet's bonus
							score += bonusFor(level); //update result bonus
							if (game.freePlay == 0)
							{
								Game.score += bonusFor(level);
							}
						} else
						{
							choiceState = 1; //answer result incorrect
						}
						// Phase 2 takes no input, so an answer is scored at most once per round.
						phase = 2; //last phase

						break;
				}
				break;

				//phase: wait for reveal
			case 2:
				break;
		}

	}

	/**
	 * Handles the pause menu.
	 */
	private void handlePauseMenu()
	{
		game.handlePauseKey(2);
	}

	/**
	 * Handles input on the result screen.
	 */
	private void handleResultInput()
	{
		//regular mode
		if (game.freePlay == 0)
		{
			// Back leaves the result at any time, even during the animation.
			if (game.pressedAction == 2 || game.pressedAction == 20)
			{
				game.changeState(20);
			}
			//accept once the result animation has finished
			if ((game.pressedAction == 7 || game.pressedAction == 15) && rowsDone)
			{
				game.changeState(20);
				return;
			}
		} else
		{
			//other mode
			if (game.pressedAction == 2 || game.pressedAction == 20)
			{
				//more points than the record was earned
				if (score > game.saveState.getShortAt(1))
				{
					//update the record
					game.saveState.setShortAt(1, (short) score);
				}
				// Only a score above the stored best replaces it.
				game.quitRequested = false; //clear the exit flag
				game.changeState(8);
			}
		}
	}

	/**
	 * Advances timers and animations.
	 */
	public final void step()
	{
		switch (state)
		{
			//gameplay
			case 0:
				updateCountdown();
				break;

				//pause
			case 1:
				break;

				//result
			case 2:
				stepResult(); //advance the result animation
				break;
		}

	}

	/**
	 * Update the countdown timer.
	 */
	private void updateCountdown()
	{
		switch (phase)
		{
			//phase: countdown
			case 0:
				// The boosters stay visible for 24 ticks before the question appears.
				--timer; //decrease the countdown timer
				//timer expired
				if (timer <= 0)
				{
					//prepare the question
					phase = 1; //switch to phase: question
				}
				break;

				//phase: wait for completion
			case 2:
				// The reveal lasts 9 ticks, and the tick that reaches 9 starts the next round.
				++frameTick; //increase the frame delay
				//delay expired
				if (frameTick > 8)
				{
					//new round
					frameTick = 0; //clear the frame delay
					// Round counts completed rounds, so rounds 0..11 make twelve in all.
					++round; //increase the round number
					//skipping requested
					if (skipRequested == 1)
					{
						endGame(); //end the round
						return;
					}
					//last round completed
					if (round > 11)
					{
						endGame(); //end the round
						return;
					}
					//boost the level every 4 rounds
					if (round % 4 == 0)
					{
						// Runs on entering rounds 4 and 8, so a game starting at level 4 plays
						// four rounds each at levels 4, 5 and 6.
						++level; //boost the level
						//too high a level
						if (level > 6)
						{
							level = 6; //limit the maximum level
						}
					}
					setupRound(level); //prepare the new round
				}
				break;
		}

	}

	/**
	 * End the minigame and prepare the result.
	 */
	private void endGame()
	{
		//regular mode
		if (game.freePlay == 0)
		{
			game.levelDone = true; //stage completed
			//prepare the result table
			game.setStatBuffers(4); //number of active slots
			game.initStatPanel(1, 4);
			//fill the result table
			for (int i = 0; i < 4; i++)
			{
				// For example, a 360 bonus on a sheet gives level 2.
				game.statDeltas[i] = (short) slotLevel(i);
				game.statIndices[i] = (byte) i;

				game.setStatValue(0, i, i);
				// Reads the stage value before addStat below changes it, so this column
				// shows the value from before the game.
				game.setStatValue(1, i, game.player.values[game.statIndices[i]]);
				game.setStatValue(2, i, game.statDeltas[i]);
				game.setStatValue(3, i, game.stageSpawns[(Game.selectedSide * 2) + 1][game.statIndices[i]]);

				//store the computed value
				game.player.addStat(game.statIndices[i], game.statDeltas[i]);
			}
			game.clampStatDeltas();

			game.bonusSlot = -1;
			//very high bonus
			if (score > 1000)
			{
				// A slot is picked only for a score above 1000, and bonusSlot stays -1
				// otherwise.
				game.bonusSlot = game.randomBetween(0, game.player.itemFlags.length - 1); //random slot
				game.player.itemFlags[game.bonusSlot] = 1; //set the slot state
				game.bonusIcon = game.bonusSlot; //remember the slot index
			}
			game.advanceTimer(4);

			// In the result state, step keeps calling stepResult until the row animation
			// finishes.
			state = 2; //state: result
		} else
		{
			//other mode - just transition to the result
			state = 2;
		}
	}

	/**
	 * Computes the result level of a booster sheet.
	 * @param index sheet index
	 * @return level (0..4)
	 */
	private int slotLevel(int index)
	{
		//compute the level from the slot value
		int result = slotValues[index] / 160;
		//upper limit
		if (result > 4)
		{
			// For example, 360 / 160 = 2, and 640 or more maps to 4.
			result = 4;
		}
		return result;
	}

	/**
	 * Advances the result animation.
	 */
	private void stepResult()
	{
		//regular mode
		if (game.freePlay == 0)
		{
			// Accept on the result screen waits for this to turn true.
			rowsDone = game.stepStatPanel(); //check completion
		}
	}

	/**
	 * Draw the graphics.
	 */
	public final void render(Graphics graphics)
	{
		graphics.setColor(0x0); //black
		graphics.fillRect(0, 0, game.screenWidth, game.screenHeight); //black background

		//draw the playfield background
		drawBoard(graphics);

		//board X offset
		int boardX = (game.screenWidth - (3 * cellWidth)) / 2;

		//draw the board items
		for (int i = 0; i < cells.length; i++)
		{
			// The high nibble is the grid position in four columns, so position 9 is row 2, column
			// 1. boardX centers the three cell widths between the first and last column origins,
			// so a 240-wide screen gives (240 - 84) / 2 = 78.
			int column = getCellHigh(cells, i); //board position
			int row = column / 4; //board row
			column = column % 4; //board column

			//draw the cell
			sprites.drawSprite(graphics, 374, 0, 0, boardX + (column * cellWidth), boardY + (row * cellHeight) + offsetY);

			//boosters are visible during the countdown and after answering
			if (phase == 0 || phase == 2)
			{
				//state: gameplay
				if (state == 0)
				{
					//the booster
					int booster = getCellLow(cells, i);
					// Boosters are drawn only in gameplay and are hidden during the question
					// phase, so the player must answer from memory.
					sprites.drawSprite(graphics, 370 + theme, booster, 0, boardX + (column * cellWidth), boardY + (row * cellHeight) + offsetY);
				}
			}
		}

		//minigame phase
		switch (phase)
		{
			//phase: countdown
			case 0:
				break;

				//phase: question or wait for completion
			case 1:
			case 2:
				switch (questionType)
				{
					//which booster was in the marked cell
					case 0:
						drawCellQuestion(graphics);
						break;

					//how many boosters of a type were shown
					case 1:
						drawCountQuestion(graphics);
						break;

					//which booster was not shown
					case 2:
						drawMissingQuestion(graphics);
						break;

					//which booster was shown most often
					case 3:
						drawFrequentQuestion(graphics);
						break;
				}
				break;
		}

		//screen state
		switch (state)
		{
			case 0:
				break;

				//pause
			case 1:
				drawPauseMenu(graphics); //draw the pause interface
				break;

				//result
			case 2:
				drawResult(graphics); //draw the result
				break;
		}

	}

	/**
	 * Draws the playfield background.
	 * @param graphics graphics context
	 */
	private void drawBoard(Graphics graphics)
	{
		//footboard X offset, board Y offset, current tile column and row
		int footX = 0;
		int footY = 0;
		int column = 0;
		int row = 0;

		//the board area height
		int boardHeight = game.screenHeight - game.footerHeight; //height: the screen minus the footer
		int boardWidth = 0; //board width
		int textHeight = ByteUtils.fontHeight(449) + 10; //question text height
		int fillHeight = 65 + textHeight; //the bottom area height
		footY = boardHeight - fillHeight; //draw from the bottom up
		// questionY and boardY are set here, so render must call drawBoard before drawing cells and
		// panels.
		questionY = footY + 5; //question text Y

		//playfield background - footboard
		int footW = sprites.getFrameInfo(374, 7, 0, 2); //element row 7, frame 0, width
		int footH = sprites.getFrameInfo(374, 7, 0, 3); //element row 7, frame 0, height
		int columns = game.screenWidth / footW; //number of elements horizontally
		// The +1 covers a partial last row of tiles.
		int rows = fillHeight / footH + 1; //number of elements vertically
		//fill the area
		for (column = 0; column < columns; column++)
		{
			for (row = 0; row < rows; row++)
			{
				//element row 7, frame 0
				sprites.drawSprite(graphics, 374, 7, 0, footX + column * footW, footY + row * footH);
			}
		}

		//the question area
		graphics.setColor(0x353535); //RGB{53,53,53}, dark gray
		graphics.fillRect(0, footY + textHeight, game.screenWidth, 4); //separator
		graphics.setColor(0x386948); //RGB{56,105,72}, dark green
		graphics.fillRect(7, footY + textHeight + 8 + 4, game.screenWidth - 14, 45); //answer area
		graphics.setColor(0x8CB2D2); //RGB{140,178,210}, light blue
		graphics.fillRect(0, footY - 7, game.screenWidth, 7); //strip above the bottom area

		//element row 6
		int mountW = sprites.getFrameInfo(374, 6, 0, 2); //element row 6, frame 0, width
		int mountH = sprites.getFrameInfo(374, 6, 0, 3); //element row 6, frame 0, height
		int mountY = footY - 7 - mountH; //Y offset: above the strip
		// The +1 covers the partial tile at the right edge.
		columns = game.screenWidth / mountW + 1; //number of elements horizontally
		int mountX = footX; //X offset
		//fill the row
		for (column = 0; column < columns; column++)
		{
			sprites.drawSprite(graphics, 374, 6, 0, mountX, mountY);
			mountX += mountW; //next offset
		}

		//element row 5
		int cloudW = sprites.getFrameInfo(374, 5, 0, 2); //element row 5, frame 0, width
		int cloudH = sprites.getFrameInfo(374, 5, 0, 3); //element row 5, frame 0, height
		int cloudY = mountY - cloudH; //Y offset: above row 6
		columns = game.screenWidth / cloudW + 1; //number of elements horizontally
		int cloudX = footX; //X offset
		//fill the row
		for (column = 0; column < columns; column++)
		{
			sprites.drawSprite(graphics, 374, 5, 0, cloudX, cloudY);
			cloudX += cloudW; //next offset
		}

		//upper area
		graphics.setColor(0x386948); //RGB{56,105,72}, dark green
		graphics.fillRect(0, 0, game.screenWidth, cloudY);

		//element row 9 at the right edge
		sprites.drawSprite(graphics, 374, 9, 0, game.screenWidth, footY);

		// Sets boardY for the cells drawn after this method returns.
		boardY = (cloudY - (2 * cellHeight)) / 2; //board Y offset

		game.drawHeaderBar(graphics);
		game.drawFooterBar(graphics);

		//score label, right-aligned
		String scoreText = ((TextResource) sprites.getResource(55)).texts[18];
		scoreText += score;
		graphics.setColor(0xFFFFFF); //RGB{255,255,255}, white
		ByteUtils.drawStringAligned(graphics, scoreText, game.screenWidth - 5, 1, Graphics.TOP | Graphics.RIGHT, 449);

		//screen state
		switch (state)
		{
			//gameplay
			case 0:
				game.drawSoftKey(graphics, 4);
				break;

				//pause
			case 1:
				//situation-dependent hints
				switch (game.pausePage)
				{
					case 0:
						game.drawSoftKey(graphics, 0);
						break;

					case 3:
						game.drawSoftKey(graphics, 1);
						break;
				}
				game.drawSoftKey(graphics, 2);
				break;

				//result
			case 2:
				game.drawSoftKey(graphics, 2);
				break;
		}

	}

	/**
	 * Draws the pause screen.
	 */
	private void drawPauseMenu(Graphics graphics)
	{
		game.drawPauseOverlay(graphics); //draw the pause screen
	}

	/**
	 * Draws the result.
	 */
	private void drawResult(Graphics graphics)
	{
		//regular mode
		if (game.freePlay == 0)
		{
			game.drawStatPanel(graphics); //draw the result table
		} else
		{
			//no new record
			if (score <= game.saveState.getShortAt(1))
			{
				//small modal window
				game.drawTextFrame(graphics, 2); //modal window
				int frameY = game.textFrameTop(2); //text line Y position
				//score label
				String scoreText = ((TextResource) sprites.getResource(55)).texts[18];
				graphics.setColor(0xFFFFFF); //RGB{255,255,255}, white
				ByteUtils.drawStringAligned(graphics, scoreText, game.screenWidth / 2, frameY, Graphics.TOP | Graphics.HCENTER, 449);
				//the score itself
				ByteUtils.drawStringAligned(graphics, "" + score, game.screenWidth / 2, frameY + 6 + ByteUtils.fontHeight(449), Graphics.TOP | Graphics.HCENTER, 449);
			} else
			{
				//large modal window
				game.drawTextFrame(graphics, 3); //modal window
				int frameY = game.textFrameTop(3); //text line Y position
				//score label
				String scoreText = ((TextResource) sprites.getResource(55)).texts[18];
				//new record text
				String resultText = ((TextResource) sprites.getResource(55)).texts[22];
				graphics.setColor(0xFFFFFF); //RGB{255,255,255}, white
				ByteUtils.drawStringAligned(graphics, scoreText, game.screenWidth / 2, frameY, Graphics.TOP | Graphics.HCENTER, 449);
				//the score itself
				ByteUtils.drawStringAligned(graphics, "" + score, game.screenWidth / 2, frameY + 6 + ByteUtils.fontHeight(449), Graphics.TOP | Graphics.HCENTER, 449);
				//record text
				ByteUtils.drawStringAligned(graphics, resultText, game.screenWidth / 2, frameY + (6 + ByteUtils.fontHeight(449)) * 2, Graphics.TOP | Graphics.HCENTER, 449);
			}
		}
	}

	/**
	 * Draws the question about the booster in the marked cell.
	 */
	private void drawCellQuestion(Graphics graphics)
	{
		//board X offset
		int boardX = (game.screenWidth - (3 * cellWidth)) / 2;

		//the target booster
		int column = getCellHigh(cells, pickIndex); //board position
		int row = column / 4; //board row
		column = column % 4; //board column
		//draw the frame around the cell
		sprites.drawSprite(graphics, 374, 1, 0, boardX + (column * cellWidth), boardY + (row * cellHeight) + offsetY);

		//instruction text
		graphics.setColor(0xFFFFFF); //RGB{255,255,255}, white
		String[] lines = ByteUtils.wrapText(texts[0], game.screenWidth - 20, 449); //wrap the text
		//draw all lines
		for (int i = 0; i < lines.length; i++)
		{
			ByteUtils.drawStringAligned(graphics, lines[i], 10, questionY + (i * ByteUtils.fontHeight(449)), 0, 449);
		}

		//center the answer choices horizontally
		boardX = (game.screenWidth - ((choices.length - 1) * cellWidth)) / 2;
		//draw the booster variants
		for (int i = 0; i < choices.length; i++)
		{
			//the value of the booster variant
			int booster = getCellLow(choices, i);
			//draw the booster
			sprites.drawSprite(graphics, 370 + theme, booster, 0, boardX + (i * cellWidth), game.screenHeight - 30 - game.footerHeight);
		}
		//frame around the selected booster
		sprites.drawSprite(graphics, 374, 1, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		//second frame after accepting the booster
		if (phase == 2)
		{
			// Frame row 2 marks a correct answer and row 3 an incorrect one.
			sprites.drawSprite(graphics, 374, 2 + choiceState, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		}
	}

	/**
	 * Draws the question about how many boosters of one type were shown.
	 */
	private void drawCountQuestion(Graphics graphics)
	{
		//center the answer choices horizontally
		int boardX = (game.screenWidth - ((choices.length - 1) * cellWidth)) / 2;
		//text offset and line height
		int textX = 0;
		int lineH = ByteUtils.fontHeight(449);

		//instruction text part one
		graphics.setColor(0xFFFFFF); //RGB{255,255,255}, white
		ByteUtils.drawStringAligned(graphics, texts[1], 10, questionY, 0, 449);

		// The sprite sits 2 pixels after the first text part, and textX then skips its width plus
		// 2.
		textX = 10 + (ByteUtils.stringWidth(texts[1], 449) + 2); //next text offset
		//the booster asked about
		sprites.drawSprite(graphics, 370 + theme, askedType, 0, textX + sprites.getFrameInfo(370 + theme, askedType, 0, 2) / 2, questionY + lineH / 2);

		textX += (sprites.getFrameInfo(370 + theme, askedType, 0, 2) + 2); //next text offset

		//instruction text part two
		ByteUtils.drawStringAligned(graphics, texts[4], textX, questionY, 0, 449);

		//answer options
		for (int i = 0; i < choices.length; i++)
		{
			//alignment to the middle of the cell
			ByteUtils.drawStringAligned(graphics, choices[i] + "", boardX + (i * cellWidth), game.screenHeight - 30 - game.footerHeight, Graphics.VCENTER | Graphics.HCENTER, 449);
		}
		//currently selected answer option
		sprites.drawSprite(graphics, 374, 1, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		//result frame after accepting
		if (phase == 2)
		{
			sprites.drawSprite(graphics, 374, 2 + choiceState, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		}
	}

	/**
	 * Draws the question about the booster that was not shown.
	 */
	private void drawMissingQuestion(Graphics graphics)
	{
		//question text
		graphics.setColor(0xFFFFFF); //RGB{255,255,255}, white
		String[] lines = ByteUtils.wrapText(texts[2], game.screenWidth - 20, 449); //wrap the text
		//draw all lines
		for (int i = 0; i < lines.length; i++)
		{
			ByteUtils.drawStringAligned(graphics, lines[i], 10, questionY + (i * ByteUtils.fontHeight(449)), 0, 449);
		}

		//center the answer choices horizontally
		int boardX = (game.screenWidth - ((choices.length - 1) * cellWidth)) / 2;
		//draw the booster variants
		for (int i = 0; i < choices.length; i++)
		{
			//the value of the booster variant
			int booster = getCellLow(choices, i);
			//draw the booster
			sprites.drawSprite(graphics, 370 + theme, booster, 0, boardX + (i * cellWidth), game.screenHeight - 30 - game.footerHeight);
		}
		//frame around the selected booster
		sprites.drawSprite(graphics, 374, 1, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		//second frame after accepting the booster
		if (phase == 2)
		{
			sprites.drawSprite(graphics, 374, 2 + choiceState, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		}
	}

	/**
	 * Draws the question about the most frequent booster.
	 */
	private void drawFrequentQuestion(Graphics graphics)
	{
		//question text
		graphics.setColor(0xFFFFFF); //RGB{255,255,255}, white
		String[] lines = ByteUtils.wrapText(texts[3], game.screenWidth - 20, 449); //wrap the text
		//draw all lines
		for (int i = 0; i < lines.length; i++)
		{
			ByteUtils.drawStringAligned(graphics, lines[i], 10, questionY + (i * ByteUtils.fontHeight(449)), 0, 449);
		}

		//center the answer choices horizontally
		int boardX = (game.screenWidth - ((choices.length - 1) * cellWidth)) / 2;
		//draw the booster variants
		for (int i = 0; i < choices.length; i++)
		{
			//the value of the booster variant
			int booster = getCellLow(choices, i);
			//draw the booster
			sprites.drawSprite(graphics, 370 + theme, booster, 0, boardX + (i * cellWidth), game.screenHeight - 30 - game.footerHeight);
		}
		//frame around the selected booster
		sprites.drawSprite(graphics, 374, 1, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		//second frame after accepting the booster
		if (phase == 2)
		{
			sprites.drawSprite(graphics, 374, 2 + choiceState, 0, boardX + (cursor * cellWidth), game.screenHeight - 30 - game.footerHeight);
		}
	}

	/**
	 * Set up a round.
	 * @param complexity complexity level
	 */
	private void setupRound(int complexity)
	{
		//start values
		phase = 0; //phase: countdown
		timer = 24; //countdown ticks

		cursor = 0; //first answer option
		//delete the board
		clearCells(); //delete the board

		// Level is capped at 6, so there are at most 9 cells, and positions 0..11 leave room for
		// all of them.
		int length = complexity + 3; //length of the booster sequence

		// Up to twelve rounds cycle through the four sheets, so each sheet collects three rounds
		// of bonus.
		theme = (byte) (round % 4); //active booster sheet (0..3)
		cells = game.newByteArray(length); //board cells
		//booster types
		byte[] shuffled = game.shuffledRange(0, 5); //booster types (0..5)
		// Capped at 5 so at least one of the six types stays off the board for question type 2.
		// The minimum of 2 gives that question two shown types to use as wrong answers.
		shownCount = game.randomBetween(2, complexity + 2); //number of shown booster kinds is 2 to 2 plus the complexity
		//upper limit
		if (shownCount > 5)
		{
			shownCount = 5;
		}
		//fill the board
		fillCells(complexity, shuffled); //fill the board cells

		//booster for the question
		pickIndex = game.randomBetween(0, length - 1); //the target booster

		askedType = shuffled[game.randomBetween(0, shownCount)]; //booster type asked about
		prepareChoices(complexity, shuffled); //fill the answer choices

	}

	/**
	 * Fill the board.
	 * @param complexity complexity level
	 * @param shuffled booster types
	 */
	private void fillCells(int complexity, byte[] shuffled)
	{
		// Positions stay distinct only while this array holds no repeats. Cells 2..complexity+1
		// read entries 0..complexity-1 and the last cell reads entry cells.length - 1, so at least
		// complexity + 3 entries are needed.
		byte[] numbers = game.shuffledRange(0, 9); //random positions from 0 to 9 for the board
		int counter = 0; //index into the random positions

		//board
		byte[] incidence = game.newByteArray(6); //booster count of every type
		byte[] booster = new byte[6]; //booster types
		//initialize the booster types
		for (int i = 0; i < booster.length; i++)
		{
			booster[i] = (byte) i;
		}

		//each board cell except the last
		for (int i = 0; i < complexity + 2; i++)
		{
			int position = 0; //board position

			//the first two cells have fixed positions
			if (i < 2)
			{
				// Positions 5 and 6 are row 1, columns 1 and 2 of the four-column grid, so the
				// first two boosters always sit in the middle.
				position = 5 + i; //positions 5 and 6
			} else
			{
				//random position
				position = numbers[counter];
				//skip the fixed positions 5 and 6
				if (position >= 5)
				{
					// Values 0..4 are kept and 5 or more move up by two, so they never land on the
					// fixed positions 5 and 6. For example, 9 becomes position 11, the last cell
					// of a three-row grid.
					position += 2;
				}
			}
			setCellHigh(cells, i, position); //position of the board cell
			//the first shownCount boosters use each shown type once
			byte type = 0; //booster type
			// Cells before shownCount take each shown type once, so every shown type appears on
			// the board. This holds because shownCount never exceeds complexity + 2, the number of
			// cells filled by this loop.
			if (i < shownCount)
			{
				//the type of the shown booster
				type = shuffled[i];
			} else
			{
				//a random shown type
				type = shuffled[game.randomBetween(0, shownCount - 1)];
			}
			setCellLow(cells, i, type); //the booster type of the board cell

			//remember the counts of the boosters
			++incidence[type]; //increase the counter of the booster type
			//random positions are used from the third cell on
			if (i >= 2)
			{
				// The two fixed cells take no entry, so counter stays two behind i.
				++counter; //next random position
			}
		}

		//sort the boosters by count, descending
		for (int i = 0; i < incidence.length - 1; i++)
		{
			//current round
			for (int j = 0; j < (incidence.length - 1) - i; j++)
			{
				//this booster count is lower than the one after
				if (incidence[j] < incidence[j + 1])
				{
					// This is a descending bubble sort by count. It swaps booster alongside so
					// that booster[k] stays the type whose count is incidence[k].
					byte swap = incidence[j + 1];
					incidence[j + 1] = incidence[j];
					incidence[j] = swap;
					swap = booster[j + 1];
					booster[j + 1] = booster[j];
					booster[j] = swap;
				}
			}
		}

		//place the last booster at a random position
		int lastPosition = numbers[cells.length - 1]; //random position
		//skip the fixed positions 5 and 6
		if (lastPosition >= 5)
		{
			lastPosition += 2;
		}
		// The last cell's type is chosen below so that answer is always the single most frequent
		// type. A tie at the top is broken by adding one of the tied types. A lead of one is
		// widened to two. A lead of two or more survives even if the runner-up gains one.
		setCellHigh(cells, cells.length - 1, lastPosition); //last booster position

		//candidates for the last booster
		Vector candidates = new Vector();

		//check for the special case where 2 boosters have the same count
		if (incidence[1] == incidence[0])
		{
			//add the first two with the same value
			candidates.addElement(new Integer(booster[0]));
			candidates.addElement(new Integer(booster[1]));
			//search for the next booster for the list
			for (int i = 2; i < incidence.length; i++)
			{
				//check for another booster with the same count
				if (incidence[i] == incidence[0])
				{
					//add to the other boosters
					candidates.addElement(new Integer(booster[i]));
				} else
				{
					break;
				}
			}
			//pick a random booster from the list
			byte type = ((Integer) candidates.elementAt(game.randomBetween(0, candidates.size() - 1))).byteValue(); //booster type
			mostFrequentType = type; //most frequent type
			setCellLow(cells, cells.length - 1, type); //last booster type
		} else
		{
			//most frequent type
			mostFrequentType = booster[0]; //booster type
			//check the difference in counts between the top 2 boosters
			if (incidence[0] - incidence[1] > 1) //one clearly most frequent booster
			{
				//the last booster is any shown type
				byte type = shuffled[game.randomBetween(0, shownCount - 1)];
				setCellLow(cells, cells.length - 1, type); //last booster type
			} else
			{
				//the last booster is the most frequent type
				setCellLow(cells, cells.length - 1, booster[0]);
			}
		}
	}

	/**
	 * Clear the board.
	 */
	private void clearCells()
	{
		cells = null;
	}

	/**
	 * The raw board cell at the given position.
	 * @param index booster index
	 * @return cell value
	 */
	private int cellAt(int index)
	{
		// Returns the full packed byte, holding both position and type.
		return cells[index];
	}

	/**
	 * The count of boosters of the selected type.
	 * @param booster booster type
	 * @return count
	 */
	private int countCells(int booster)
	{
		//cycle - search for the boosters of the selected type
		int count = 0; //count
		for (int i = 0; i < cells.length; i++)
		{
			//check the booster type
			if (getCellLow(cells, i) == booster)
			{
				++count; //increase the count
			}
		}
		return count;
	}

	/**
	 * Set the high nibble (board position).
	 * @param cells booster tiles
	 * @param index booster index
	 * @param position board position
	 */
	private void setCellHigh(byte[] cells, int index, int position)
	{
		cells[index] &= 0xF; //clear the high nibble
		// The compound assignment narrows back to byte without a cast, so positions 8..15 leave a
		// negative byte. Only positions 0..15 fit in the nibble.
		cells[index] |= (position << 4); //set the high nibble
	}

	/**
	 * Set the low nibble (booster type).
	 * @param cells booster tiles
	 * @param index booster index
	 * @param type booster type
	 */
	private void setCellLow(byte[] cells, int index, int type)
	{
		cells[index] &= 0xF0; //clear the low nibble
		// Type must be 0..15, because this OR does not mask it and a larger value would also
		// change the position nibble.
		cells[index] |= type; //set the low nibble
	}

	/**
	 * Get the high nibble (board position).
	 * @param cells booster tiles
	 * @param index booster index
	 * @return board position
	 */
	private int getCellHigh(byte[] cells, int index)
	{
		// Masking with 0xF0 first undoes the sign extension of bytes whose position is 8 or more.
		// Position 9 with type 3 is stored as 0x93, which reads back as byte -109, and (-109 &
		// 0xF0) >> 4 gives 9.
		return (cells[index] & 0xF0) >> 4; //high nibble
	}

	/**
	 * Get the low nibble (booster type).
	 * @param cells booster tiles
	 * @param index booster index
	 * @return booster type
	 */
	private int getCellLow(byte[] cells, int index)
	{
		return cells[index] & 0xF; //low nibble
	}

	/**
	 * Prepare the answer choices.
	 * @param complexity complexity level
	 * @param shuffled booster types
	 */
	private void prepareChoices(int complexity, byte[] shuffled)
	{
		//clear the answer options
		clearChoices();
		//random question type
		questionType = game.randomBetween(0, 3); // 0..3
		// Picked before the fill because shuffleChoices reads it to place the correct option.
		answerIndex = game.randomBetween(0, choices.length - 1); //index of the correct answer
		//fill the answer options based on the question type
		switch (questionType)
		{
			//which booster was in the marked cell
			case 0:
				fillCellChoices(complexity, shuffled);
				break;

				//how many boosters of a type were shown
			case 1:
				fillCountChoices(shuffled);
				break;

				//which booster was not shown
			case 2:
				fillMissingChoices(shuffled);
				break;

				//which booster was shown most often
			case 3:
				fillFrequentChoices(shuffled);
				break;
		}

	}

	/**
	 * Fill the answer choices for the question about the booster in the marked cell.
	 * @param complexity complexity level
	 * @param shuffled booster types
	 */
	private void fillCellChoices(int complexity, byte[] shuffled)
	{
		//the correct answer is the marked cell
		choices[0] = (byte) cellAt(pickIndex); //answer option 0

		// choices[0] holds the whole cell byte, including its position nibble, and only the low
		// nibble is read when drawing.
		int type = getCellLow(choices, 0); //type of answer option 0
		int index = 0; //index into the booster types
		//list of boosters
		for (int i = 1; i < choices.length; i++)
		{
			//skip the correct type
			if (shuffled[index] == type)
			{
				// Skipping the correct type once keeps it out of the wrong answers, given that
				// shuffled holds no repeated type.
				++index;
			}
			//next booster
			setCellLow(choices, i, shuffled[index]);
			++index;
		}

		shuffleChoices(); //mix-up the answer options

	}

	/**
	 * Fill the answer choices for the question about the count of boosters of one type.
	 * @param shuffled booster types
	 */
	private void fillCountChoices(byte[] shuffled)
	{
		byte correctCount = (byte) countCells(askedType); //correct count
		// The options form three consecutive counts with the correct one at this index. For
		// example, correct 1 at index 2 gives -1, 0, 1, and the -1 wraps to 2.
		int index = game.randomBetween(0, choices.length - 1); //position of the correct count
		//cycle - fill all answer options
		for (int i = 0; i < choices.length; i++)
		{
			//consecutive counts around the correct one
			int count = (correctCount - index) + i;
			//negative count
			if (count < 0)
			{
				//wrap to the other side
				count += choices.length;
			}
			//excessively high count
			if (count > cells.length)
			{
				// Keeps options within 0..cells.length. For example, with 3 cells, correct 3 at
				// index 0 gives 3, 4, 5, which become 3, 1, 2.
				count -= choices.length;
			}
			//set the count to the answer option
			choices[i] = (byte) count;
		}

		final byte swap = choices[index]; //temporary variable
		//move the correct count to position 0
		choices[index] = choices[0];
		// The correct count goes to slot 0 because shuffleChoices expects it there.
		choices[0] = swap;

		shuffleChoices(); //mix-up the answer options
	}

	/**
	 * Fill the answer choices for the question about the booster that was not shown.
	 * @param shuffled booster types
	 */
	private void fillMissingChoices(byte[] shuffled)
	{
		//booster that was not shown
		setCellLow(choices, 0, shuffled[game.randomBetween(shownCount, 5)]); //answer option 0
		// The correct option above comes from shuffled[shownCount..5], a type never placed on the
		// board. These indexes stay inside the shown part, so the wrong answers are distinct shown
		// types, which needs shownCount of at least 2.
		byte[] shuffledChoices = game.shuffledRange(0, shownCount - 1); //random order of the shown types
		//cycle - fill all answer options
		for (int i = 1; i < choices.length; i++)
		{
			//shown types as wrong answers
			setCellLow(choices, i, shuffled[shuffledChoices[i - 1]]);
		}

		shuffleChoices(); //mix-up the answer options
	}

	/**
	 * Fill the answer choices for the question about the most frequent booster.
	 * @param shuffled booster types
	 */
	private void fillFrequentChoices(byte[] shuffled)
	{
		//correct answer
		setCellLow(choices, 0, mostFrequentType); //answer option 0
		int index = 0; //index into the booster types
		//list of boosters
		for (int i = 1; i < choices.length; i++)
		{
			//skip the correct type
			if (shuffled[index] == mostFrequentType)
			{
				++index;
			}
			//next booster
			setCellLow(choices, i, shuffled[index]);
			++index;
		}

		shuffleChoices(); //mix-up the answer options

	}

	/**
	 * Mix-up the answer options.
	 */
	private void shuffleChoices()
	{
		//shuffle the wrong options; the first one (0) is the correct answer
		for (int i = 1; i < choices.length; i++)
		{
			//random option
			int random = game.randomBetween(i, choices.length - 1); //answer option
			// Only slots 1 onward are shuffled, so the correct answer stays at slot 0 until the
			// swap below.
			byte temp = choices[i];
			choices[i] = choices[random];
			choices[random] = temp;
		}

		//move the correct answer from position 0
		final byte correct = choices[0]; //temporary variable
		//swap the correct answer into its target position
		choices[0] = choices[answerIndex];
		// With answerIndex 0 this swap leaves the order unchanged.
		choices[answerIndex] = correct;

	}

	/**
	 * Clear the answer options.
	 */
	private void clearChoices()
	{
		// setCellLow only ORs into the existing byte, so bits left from the previous round must be
		// zeroed first.
		for (int i = 0; i < choices.length; i++)
		{
			choices[i] = 0;
		}
	}

	/**
	 * Opens the pause menu.
	 */
	public final void openPauseMenu()
	{
		game.menuRow = 0; //selected menu row
		state = 1; //state: pause
		game.pausePage = 0;
		game.clearInputQueue(); //clear the input queue
	}

	/**
	 * Compute the bonus for the current round.
	 * @param level level
	 * @return bonus
	 */
	private int bonusFor(int level)
	{
		// Level 0 gives 120 and level 6 gives 360.
		return 120 + (level * 40);
	}
}
