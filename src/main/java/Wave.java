/*
 * Builds one side of a scrolling battle scene from a Level and then drives that side's units
 * through a timed animation script. The constructor prepares the scene from the Level: a random
 * tile grid, an optional background strip, scaled unit positions, and one Sprite2 per unit
 * registered with Game. start() sets phase to 1, and update() must then be called every tick.
 * update() picks one of five per-type state machines that advance phase, subPhase and index
 * against game.time. Each machine ends by calling finish() on the parent wave and then setting
 * finished after a delay. drawGrid, drawProgress and drawOverlay draw from the same fields.
 */
import javax.microedition.lcdui.Graphics;

public final class Wave {

	public Game game;

	public Level level;
	public byte type;
	/**
	 * started is set only by start(); finished is set once phase 7 has waited 1000 time units;
	 * retreating is set by finish() and makes update() move progress down toward goal.
	 */
	public boolean started, finished, retreating;
	/**
	 * unitCount is fixed at construction. activeCount starts equal to it and is cut to
	 * survivorCount by finish(), which also shrinks units to that length.
	 */
	public byte levelIndex, goal, unitCount, survivorCount, activeCount;
	public byte side;
	public boolean mirrored;
	/**
	 * State-machine step: 0 is idle (before start() and after finishing), 1 animates the units, 6
	 * tracks flying charges, 4 waits and then finishes the parent, and 7 waits before finished is
	 * set. No other value is handled.
	 */
	public int phase;
	/**
	 * Indexed by side. Every use multiplies it by 3, so the value passed to Sprite2.create is 9
	 * for side 0 and -9 for side 1.
	 */
	public static final byte[] sideSign = {3, -3};
	public Sprite2 template;
	public Sprite2 primarySprite, secondarySprite, tertiarySprite;
	public int scrollX;
	public int spacing;
	public long stamp;
	public long phaseStart;
	public long elapsed;
	public Sprite2[] units;
	public Sprite[] tiles;
	public Sprite background;
	public Wave parent;
	public int pattern;
	public int topOffset;
	public int columns, rows;
	public boolean ready;
	public int progress;
	public int removeCount;
	/**
	 * One [x, y] pair per Level position, already scaled to screen pixels and made relative to the
	 * unit sprite's top-left corner.
	 */
	public int[][] positions;
	public int[] reserved;
	public int backgroundHeight;
	public int spawnLimit;
	/**
	 * Sub-step within a phase: 0 waits for a delay, 1 does the work. Every phase change that needs
	 * a fresh wait resets it to 0.
	 */
	public int subPhase;
	/**
	 * Delay in game.time units that phases 4 and 6 wait from phaseStart: 200 after units settle,
	 * 400 after charges are gone.
	 */
	public int waitTicks;
	/**
	 * grid[col][row] holds an index into tiles and is chosen at random once in the constructor.
	 */
	public byte[][] grid;
	public Sprite2 direction, attackCooldown;
	/**
	 * One projectile per active unit, created in phase 1. In phase 6, spawnCount is reused as a
	 * marker that the charge was already removed.
	 */
	public Sprite2[] charges;
	/**
	 * Number of effect sprites still to spawn in phase 4.
	 */
	public int remaining;
	/**
	 * Staggering cursor: each phase-1 tick starts the unit at this index, so units start one per
	 * tick.
	 */
	public int index;
	public static final String[] roadNames = {"road", "road", "road", "road", "road", "road", "road", "road"};
	/**
	 * roadTypes picks the tile set and roadIndexes picks the background, both indexed by pattern.
	 * Their values stay below 8, the length of roadNames.
	 */
	public static final byte[] roadTypes = {6, 1, 2, 6, 1, 5, 7, 7, 7, 7};
	public static final byte[] roadIndexes = {6, 1, 2, 6, 1, 5, 7, 7, 7, 7};
	public static final String[] unitNames = {"gongj", "bubing", "qingb", "tank", "zangb", "spider", "bking", "gongj", "qingb", "qingb", "zangb", "zangb", "spider", "qingb"};

	/**
	 * Requires level.positions to hold at least unitCount entries, since unit i is placed at
	 * positions[i]. Sprite loading may throw.
	 */
	public Wave(Game game, Level level, Wave parent) throws Exception {
		this.started = false;
		this.finished = false;
		this.spawnLimit = 20;
		this.game = game;
		this.level = level;
		this.type = level.type;
		this.parent = parent;
		this.levelIndex = (byte) level.number;
		this.progress = this.levelIndex;
		this.unitCount = (byte) level.getUnitCount();
		this.activeCount = this.unitCount;
		int pixelOffset = 0;
		// The wave without a parent is side 0 and draws mirrored. A wave with a parent is side 1,
		// keeps mirrored false and is shifted one screen width to the right through pixelOffset.
		if (parent == null) {
			this.side = 0;
			this.scrollX = 0;
			this.mirrored = true;
		} else {
			pixelOffset = game.screenWidth;
			this.side = 1;
			this.phase = 0;
		}
		this.pattern = game.findPattern(level.mapCols, level.mapRows);
		final byte roadIndex = roadIndexes[pattern];
		final byte roadType = roadTypes[pattern];
		// The tile frames are reused only when the parent uses the same road type. The parent's
		// array is copied first, so wrapping entries for side 1 below leaves the parent's tiles
		// untouched.
		if (parent == null || roadType != roadTypes[parent.pattern]) {
			this.tiles = new Sprite2(roadNames[roadType]).frames;
		} else {
			this.tiles = new Sprite[parent.tiles.length];
			System.arraycopy(parent.tiles, 0, this.tiles, 0, this.tiles.length);
		}
		// Side 1 wraps every tile in Sprite(tile, 1), and the background below gets the same
		// wrapping.
		if (this.side == 1) {
			for (int i = 0; i < this.tiles.length; i++) {
				this.tiles[i] = new Sprite(this.tiles[i], 1);
			}
		}
		// Any exception while loading or wrapping the background leaves background null, and then
		// topOffset stays 0.
		try {
			if (parent == null || roadIndex != roadIndexes[parent.pattern]) {
				this.background = new Sprite(new StringBuffer().append(roadNames[roadIndex]).append("_bg").toString(), true);
			} else {
				this.background = parent.background;
			}
			if (this.side == 1) {
				this.background = new Sprite(this.background, 1);
			}
		} catch (Exception ex) {
			// the background strip is optional
		}

		if (this.background != null) {
			this.topOffset = this.background.height;
		}
		// Rounds up so partial tiles cover the right edge. For example, a screen width of 176 with
		// 24-pixel tiles gives 7 remainder 8, so 8 columns.
		this.columns = game.screenWidth / this.tiles[0].width;
		if (game.screenWidth % this.tiles[0].width != 0) {
			this.columns++;
		}
		// Same round-up for the height below the background strip. For example, (208 - 40) / 24 =
		// 7 exactly gives 7 rows.
		this.rows = (game.screenHeight - this.topOffset) / this.tiles[0].height;
		if ((game.screenHeight - this.topOffset) % this.tiles[0].height != 0) {
			this.rows++;
		}
		this.grid = new byte[this.columns][this.rows];
		for (int col = 0; col < this.columns; col++) {
			for (int row = 0; row < this.rows; row++) {
				// nextInt() % length lies between -(length-1) and length-1, so the absolute value
				// is always a valid tile index.
				this.grid[col][row] = (byte) Math.abs(GameCanvas.random.nextInt() % this.tiles.length);
			}
		}
		this.template = new Sprite2(unitNames[this.type]);
		// A new or different unit type loads fresh effect sprites, but only for type 0. The same
		// type as the parent copies each of the parent's effect sprites that exists.
		// tertiarySprite is only ever copied here, never loaded.
		if (parent == null || parent.type != this.type) {
			if (this.type == 0) {
				this.primarySprite = new Sprite2("gongg");
				this.secondarySprite = new Sprite2("gonge");
			}
		} else {
			if (parent.tertiarySprite != null) {
				this.tertiarySprite = new Sprite2(parent.tertiarySprite);
			}
			if (parent.primarySprite != null) {
				this.primarySprite = new Sprite2(parent.primarySprite);
			}
			if (parent.secondarySprite != null) {
				this.secondarySprite = new Sprite2(parent.secondarySprite);
			}
		}
		if (this.primarySprite != null) {
			this.primarySprite.selectSequence(0, this.mirrored);
		}
		if (this.secondarySprite != null) {
			this.secondarySprite.selectSequence(0, this.mirrored);
		}
		if (this.tertiarySprite != null) {
			this.tertiarySprite.selectSequence(0, this.mirrored);
		}
		// Level positions use a 0..128 scale. For example, x = 64 with mapWidth 240 gives 120.
		this.positions = new int[level.positions.length][2];
		for (int col = 0; col < this.positions.length; col++) {
			this.positions[col][0] = level.positions[col][0] * game.mapWidth / 128;
			if (this.side == 1) {
				// Mirrors x inside the second screen width. With a screen width of 176, a template
				// width of 20 and a scaled x of 120, the result is 176 - 120 - 20 + 176 = 212.
				this.positions[col][0] = game.screenWidth - this.positions[col][0] - this.template.width + pixelOffset;
			}
			// Subtracting the template height puts the sprite's bottom edge on the level point
			// rather than its top.
			this.positions[col][1] = level.positions[col][1] * game.screenHeight / 128 - this.template.height;
		}
		this.units = new Sprite2[this.unitCount];
		// Each unit is a copy of the template registered with Game, set to sequence 0 and marked
		// not one-shot with dy 0, so it idles in place until phase 1 starts it.
		for (int i = 0; i < this.unitCount; i++) {
			this.units[i] = new Sprite2(this.template);
			game.spawnSprite(this.units[i]);
			this.units[i].setPosition(this.positions[i][0], this.positions[i][1]);
			this.units[i].selectSequence(0, this.mirrored);
			this.units[i].oneShot = false;
			this.units[i].dy = 0;
		}
	}

	/**
	 * The sprite argument is not read. For side 1 the offset is measured from the template's right
	 * edge, so a half-width offset stays centred.
	 */
	private int mirrorX(Sprite2 sprite, int x) {
		if (side == 1) {
			return template.width - x;
		}
		return x;
	}

	/**
	 * Must be called before update() does anything, because every machine ignores phase 0. It
	 * stamps phaseStart so that phase 1 waits 200 time units.
	 */
	public final void start() {
		this.started = true;
		this.phase = 1;
		this.phaseStart = this.game.time;
	}

	/**
	 * Script for types 2 and 13. It animates the units with sequences 0, 1 and 2 and then goes
	 * straight to phase 4, with no charges.
	 */
	private void updateWave() {
		int allIdle;
		switch (this.phase) {
			case 1: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < 200L) {
						return;
					}
					this.subPhase = 1;
					this.index = 0;
					this.phaseStart = this.game.time;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				// allIdle is used as a boolean flag. Any unit still busy, any unit just advanced,
				// or any unit not yet started clears it, which keeps the phase going for another
				// tick.
				allIdle = 1;
				if (this.index < this.activeCount) {
					this.units[this.index].selectSequence(0, this.mirrored);
					this.units[this.index].phase = 1;
				}
				this.index++;
				if (this.index < this.activeCount) {
					allIdle = 0;
				}
				// A unit with phase above 0 is still running its sequence. At phase 0, spawnCount
				// 0 plays sequence 1, and spawnCount 1 plays the final sequence and marks phase -1
				// as done.
				for (int cnt = 0; cnt < this.activeCount; cnt++) {
					if (this.units[cnt].phase > 0) {
						allIdle = 0;
					} else if (this.units[cnt].phase != -1) {
						if (this.units[cnt].spawnCount == 0) {
							this.units[cnt].selectSequence(1, this.mirrored);
							this.units[cnt].phase = 1;
							this.units[cnt].spawnCount = 1;
							allIdle = 0;
						} else if (this.units[cnt].spawnCount == 1) {
							this.units[cnt].selectSequence(2, this.mirrored);
							this.units[cnt].phase = -1;
							this.units[cnt].spawnCount = 2;
							// Resetting index makes the staggered pass through the units start
							// again on the next tick.
							this.index = 0;
							allIdle = 0;
						}
					}
				}
				if (allIdle == 0) {
					return;
				}
				// Reached only on a tick where no unit is busy or newly advanced and index has
				// passed activeCount.
				this.phase = 4;
				this.waitTicks = 200;
				this.phaseStart = this.game.time;
				this.subPhase = 0;
				return;
			}
			default: {
				return;
			}
			case 4: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < this.waitTicks) {
						return;
					}
					// finish() acts on the parent wave, so it removes the parent's non-surviving
					// units and starts the parent's retreat of progress.
					this.parent.finish();
					this.game.playSound(200);
					this.subPhase = 1;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				this.phase = 7;
				this.phaseStart = this.game.time;
				return;
			}
			// After 1000 time units the wave goes back to phase 0 and reports finished; update()
			// then does nothing further.
			case 7: {
				if (this.game.time - this.phaseStart < 1000L) {
					return;
				}
				this.phase = 0;
				this.finished = true;
				return;
			}
		}
	}

	/**
	 * Script for types 1, 4, 8 and 10. Phase 1 goes to phase 4 as in updateWave, but the final
	 * unit sequence is 0. Case 6 reads charges, which this method never fills.
	 */
	private void updateCharge() {
		int allIdle;
		switch (this.phase) {
			case 1: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < 200L) {
						return;
					}
					this.subPhase = 1;
					this.index = 0;
					this.phaseStart = this.game.time;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				allIdle = 1;
				if (this.index < this.activeCount) {
					this.units[this.index].selectSequence(0, this.mirrored);
					this.units[this.index].phase = 1;
				}
				this.index++;
				if (this.index < this.activeCount) {
					allIdle = 0;
				}
				for (int cnt = 0; cnt < this.activeCount; cnt++) {
					if (this.units[cnt].phase > 0) {
						allIdle = 0;
					} else if (this.units[cnt].phase != -1) {
						if (this.units[cnt].spawnCount == 0) {
							this.units[cnt].selectSequence(1, this.mirrored);
							this.units[cnt].phase = 1;
							this.units[cnt].spawnCount = 1;
							allIdle = 0;
						} else if (this.units[cnt].spawnCount == 1) {
							this.units[cnt].selectSequence(0, this.mirrored);
							this.units[cnt].phase = -1;
							this.units[cnt].spawnCount = 2;
							this.index = 0;
							allIdle = 0;
						}
					}
				}
				if (allIdle == 0) {
					return;
				}
				this.phase = 4;
				this.waitTicks = 200;
				this.phaseStart = this.game.time;
				this.subPhase = 0;
				return;
			}
			default:
				return;
			case 4: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < this.waitTicks) {
						return;
					}
					this.parent.finish();
					this.game.playSound(200);
					this.subPhase = 1;
					return;
				}
				this.phase = 7;
				this.phaseStart = this.game.time;
				return;
			}
			// Each charge is removed once it passes its limit: the battle line for side 0, or
			// wholly off the left edge for side 1. A removal clears allIdle, so the move to phase
			// 4 comes one tick after the last removal.
			case 6:
				if (this.game.time - this.phaseStart < this.waitTicks) {
					return;
				}
				allIdle = 1;
				for (int i = 0; i < this.charges.length; i++) {
					if (this.side == 0) {
						if (this.charges[i].x >= this.game.battleLine) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
					if (this.side == 1) {
						if (this.charges[i].x + this.charges[i].width < 0) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
				}
				if (allIdle != 0) {
					this.subPhase = 0;
					this.phase = 4;
					this.phaseStart = this.game.time;
					this.waitTicks = 400;
					return;
				}
				return;
			case 7: {
				if (this.game.time - this.phaseStart < 1000L) {
					return;
				}
				this.phase = 0;
				this.finished = true;
				return;
			}
		}
	}


	/**
	 * Default script for every type not dispatched elsewhere. Once all units settle, each fires
	 * one charge at the same moment. Phase 6 waits for all charges to leave, then phase 4 finishes
	 * the parent and spawns a column of effects.
	 */
	private void updateSpawn() {
		int allIdle;
		switch (this.phase) {
			case 1: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < 200L) {
						return;
					}
					// The array is sized here, before the units animate, and filled only when
					// every unit has settled.
					this.charges = new Sprite2[this.activeCount];
					this.subPhase = 1;
					this.index = 0;
					this.phaseStart = this.game.time;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				allIdle = 1;
				if (this.index < this.activeCount) {
					this.units[this.index].selectSequence(2, this.mirrored);
					this.units[this.index].phase = 1;
				}
				this.index++;
				if (this.index < this.activeCount) {
					allIdle = 0;
				}
				for (int cnt = 0; cnt < this.activeCount; cnt++) {
					if (this.units[cnt].phase > 0) {
						allIdle = 0;
					} else if (this.units[cnt].phase != -1) {
						if (this.units[cnt].spawnCount == 0) {
							this.units[cnt].selectSequence(1, this.mirrored);
							this.units[cnt].phase = 1;
							this.units[cnt].spawnCount = 1;
							allIdle = 0;
						} else if (this.units[cnt].spawnCount == 1) {
							this.units[cnt].selectSequence(0, this.mirrored);
							this.units[cnt].phase = -1;
							this.units[cnt].spawnCount = 2;
							this.index = 0;
							allIdle = 0;
						}
					}
				}
				if (allIdle == 0) {
					return;
				}
				int chargeIndex = 0;
				while (chargeIndex < this.activeCount) {
					this.charges[chargeIndex] = Sprite2.create(this.primarySprite, sideSign[this.side] * 3, 0, 0, -1, 100, (byte) 0);
					// The horizontal centre of the unit, mirrored for side 1 through mirrorX.
					int spawnX = this.units[chargeIndex].x + this.mirrorX(this.charges[chargeIndex], this.units[chargeIndex].width / 2);
					// Aligns the charge's bottom with the unit's bottom plus 2 pixels. The
					// setPosition below then shifts it a further 4 pixels right and 25 pixels up.
					int spawnY = this.units[chargeIndex].y + this.template.height - this.charges[chargeIndex].height + 2;
					this.charges[chargeIndex].setPosition(spawnX + 4, spawnY - 25);
					this.game.spawnSprite(this.charges[chargeIndex]);
					// lastFrame takes the side number, 0 or 1.
					this.charges[chargeIndex].lastFrame = this.side;
					chargeIndex++;
				}
				this.phase = 6;
				this.waitTicks = 200;
				this.phaseStart = this.game.time;
				this.subPhase = 0;
				return;
			}
			case 4: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < this.waitTicks) {
						return;
					}
					this.parent.finish();
					this.game.playSound(200);
					if (this.secondarySprite != null) {
						// One effect is spawned per entry of Level.waveUnits for this type.
						// remaining is loaded only when secondarySprite exists.
						this.remaining = Level.waveUnits[this.type].length;
					}
					this.subPhase = 1;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				// Decrements before testing, so a count of n spawns n effects (remaining n-1 down
				// to 0) and then moves to phase 7.
				this.remaining -= 1;
				if (this.remaining >= 0) {
					Sprite2 fx = Sprite2.create(this.secondarySprite, 0, 0, 0, 1, 100, (byte) 0);
					// A random x within half the battle line, less the effect's width. Side 0 adds
					// a screen width below, placing the effects on the second screen.
					int fxX = GameCanvas.randomBelow(this.game.battleLine / 2 - fx.width);
					int heightOffset = 0;
					if (this.parent.background != null) {
						heightOffset += this.parent.background.height - fx.height;
					}
					// Splits the height below heightOffset into n equal bands and centres each
					// effect in band remaining. For example, n = 3, screen height 208 and offset 0
					// gives 173, 104 and 34, each minus half the effect height.
					int fxY = (this.game.screenHeight - heightOffset) * (this.remaining * 2 + 1) / (Level.waveUnits[this.type].length * 2) - fx.height / 2 + heightOffset;
					if (this.side == 0) {
						fxX += this.game.screenWidth;
					}
					fx.setPosition(fxX, fxY);
					this.game.spawnSprite(fx);
					// Three tertiary sprites are placed at random along the effect's bottom edge,
					// each with a random value from GameCanvas.randomRange(-1, 2) as its first
					// numeric argument.
					for (int z = 0; z < 3; z++) {
						Sprite2 tertiary = Sprite2.create(this.tertiarySprite, GameCanvas.randomRange(-1, 2), 0, -1, 1, 100, (byte) 0);
						tertiary.setPosition(fxX + GameCanvas.randomBelow(fx.width - tertiary.width), fxY + fx.height - tertiary.height + 1);
						this.game.spawnSprite(tertiary);
					}
					return;
				}
				this.phase = 7;
				this.phaseStart = this.game.time;
				return;
			}
			default:
				return;
			case 6: {
				if (this.game.time - this.phaseStart < this.waitTicks) {
					return;
				}
				allIdle = 1;
				for (int i = 0; i < this.charges.length; i++) {
					if (this.side == 0) {
						if (this.charges[i].x >= this.game.battleLine) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
					if (this.side == 1) {
						if (this.charges[i].x + this.charges[i].width < 0) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
				}
				if (allIdle != 0) {
					this.subPhase = 0;
					this.phase = 4;
					this.phaseStart = this.game.time;
					this.waitTicks = 400;
					return;
				}
				return;
			}
			case 7: {
				if (this.game.time - this.phaseStart < 1000L) {
					return;
				}
				this.phase = 0;
				this.finished = true;
				return;
			}
		}
	}

	/**
	 * Script for type 11. Each unit fires its charge as it is started during the stagger rather
	 * than all at once, and this method never resets index. It ends with at most one effect.
	 */
	private void updateRanged() {
		int allIdle;
		switch (this.phase) {
			case 1: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < 200L) {
						return;
					}
					this.charges = new Sprite2[this.activeCount];
					this.subPhase = 1;
					this.index = 0;
					this.phaseStart = this.game.time;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				allIdle = 1;
				if (this.index < this.activeCount) {
					this.units[this.index].selectSequence(2, this.mirrored);
					this.units[this.index].phase = 1;
					// Unlike the other scripts, this passes -2 as the second numeric argument and
					// applies no extra position offset.
					this.charges[this.index] = Sprite2.create(this.primarySprite, sideSign[this.side] * 3, -2, 0, -1, 100, (byte) 0);
					int spawnX = this.units[this.index].x + this.mirrorX(this.charges[this.index], this.units[this.index].width / 2);
					int spawnY = this.units[this.index].y + this.template.height - this.charges[this.index].height + 2;
					this.charges[this.index].setPosition(spawnX, spawnY);
					this.game.spawnSprite(this.charges[this.index]);
					this.charges[this.index].lastFrame = this.side;
				}
				this.index++;
				if (this.index < this.activeCount) {
					allIdle = 0;
				}
				for (int cnt = 0; cnt < this.activeCount; cnt++) {
					if (this.units[cnt].phase > 0) {
						allIdle = 0;
					} else if (this.units[cnt].phase != -1) {
						if (this.units[cnt].spawnCount == 0) {
							this.units[cnt].selectSequence(1, this.mirrored);
							this.units[cnt].phase = 1;
							this.units[cnt].spawnCount = 1;
							allIdle = 0;
						} else if (this.units[cnt].spawnCount == 1) {
							this.units[cnt].selectSequence(0, this.mirrored);
							this.units[cnt].phase = -1;
							this.units[cnt].spawnCount = 2;
							allIdle = 0;
						}
					}
				}
				if (allIdle == 0) {
					return;
				}
				// Charges already exist here, so phase 6 only has to wait for them to leave.
				this.phase = 6;
				this.waitTicks = 200;
				this.phaseStart = this.game.time;
				this.subPhase = 0;
				return;
			}
			default:
				return;
			case 4: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < this.waitTicks) {
						return;
					}
					this.parent.finish();
					this.game.playSound(200);
					if (this.secondarySprite != null) {
						this.remaining = Level.waveUnits[this.type].length;
					}
					this.subPhase = 1;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				// At most one effect is spawned: the branch that spawns it also moves to phase 7.
				this.remaining -= 1;
				if (this.remaining >= 0) {
					Sprite2 fx = Sprite2.create(this.secondarySprite, 0, 0, 0, 1, 100, (byte) 0);
					this.game.spawnSprite(fx);
					int fxX = 32;
					if (this.side == 0) {
						fxX += this.game.screenWidth;
					}
					// Effects are stacked 50 pixels apart starting at y = 35, chosen by remaining.
					fx.setPosition(fxX, 35 + this.remaining * 50);
					this.game.spawnSprite(fx);
					this.phase = 7;
					this.phaseStart = this.game.time;
				} else {
					this.phase = 7;
					this.phaseStart = this.game.time;
				}
				return;
			}

			case 6: {
				if (this.game.time - this.phaseStart < this.waitTicks) {
					return;
				}
				allIdle = 1;
				for (int i = 0; i < this.charges.length; i++) {
					if (this.side == 0) {
						if (this.charges[i].x >= this.game.battleLine) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
					if (this.side == 1) {
						if (this.charges[i].x + this.charges[i].width < 0) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
				}
				if (allIdle != 0) {
					this.subPhase = 0;
					this.phase = 4;
					this.phaseStart = this.game.time;
					this.waitTicks = 400;
					return;
				}
				return;
			}
			case 7: {
				if (this.game.time - this.phaseStart < 1000L) {
					return;
				}
				this.phase = 0;
				this.finished = true;
				return;
			}
		}
	}


	/**
	 * Script for type 0, the only type whose constructor loads primary and secondary sprites
	 * itself. All charges launch together once the units settle. Case 6 checks charges at once,
	 * without the waitTicks delay, and case 4 spawns a single effect at a fixed point.
	 */
	private void updateScout() {
		int allIdle;
		switch (this.phase) {
			case 1: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < 200L) {
						return;
					}
					this.charges = new Sprite2[this.activeCount];
					this.subPhase = 1;
					this.index = 0;
					this.phaseStart = this.game.time;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				allIdle = 1;
				if (this.index < this.activeCount) {
					this.units[this.index].selectSequence(2, this.mirrored);
					this.units[this.index].phase = 1;
				}
				this.index += 1;
				if (this.index < this.activeCount) {
					allIdle = 0;
				}
				for (int cnt = 0; cnt < this.activeCount; cnt++) {
					if (this.units[cnt].phase > 0) {
						allIdle = 0;
					} else if (this.units[cnt].phase != -1) {
						if (this.units[cnt].spawnCount == 0) {
							this.units[cnt].selectSequence(1, this.mirrored);
							this.units[cnt].phase = 1;
							this.units[cnt].spawnCount = 1;
							allIdle = 0;
						} else if (this.units[cnt].spawnCount == 1) {
							this.units[cnt].selectSequence(0, this.mirrored);
							this.units[cnt].phase = -1;
							this.units[cnt].spawnCount = 2;
							this.index = 0;
							allIdle = 0;
						}
					}
				}
				if (allIdle == 0) {
					break;
				}
				// Same placement as updateSpawn but without the +4 and -25 shift.
				for (int i = 0; i < this.activeCount; i++) {
					this.charges[i] = Sprite2.create(this.primarySprite, sideSign[this.side] * 3, 0, 0, -1, 100, (byte) 0);
					int projX = this.units[i].x + this.mirrorX(this.charges[i], this.units[i].width / 2);
					int projY = this.units[i].y + this.template.height - this.charges[i].height + 2;
					this.charges[i].setPosition(projX, projY);
					this.game.spawnSprite(this.charges[i]);
					this.charges[i].lastFrame = this.side;
				}
				this.phase = 6;
				this.waitTicks = 200;
				this.phaseStart = this.game.time;
				this.subPhase = 0;
				return;
			}

			default:
				return;
			case 4: {
				if (this.subPhase == 0) {
					if (this.game.time - this.phaseStart < this.waitTicks) {
						return;
					}
					this.parent.finish();
					this.game.playSound(200);
					if (this.secondarySprite != null) {
						this.remaining = Level.waveUnits[this.type].length;
					}
					this.subPhase = 1;
					return;
				}
				if (this.subPhase != 1) {
					return;
				}
				Sprite2 fx = Sprite2.create(this.secondarySprite, 0, 0, 0, 1, 100, (byte) 0);
				this.game.spawnSprite(fx);
				int fxX = 25;
				if (this.side == 0) {
					fxX += this.game.screenWidth;
				}
				fx.setPosition(fxX, 35);
				this.game.spawnSprite(fx);
				this.phase = 7;
				this.phaseStart = this.game.time;
				return;
			}

			// There is no phaseStart check here, so charge tracking starts on the first tick after
			// launch.
			case 6: {
				allIdle = 1;
				for (int i = 0; i < this.charges.length; i++) {
					if (this.side == 0) {
						if (this.charges[i].x >= this.game.battleLine) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
					if (this.side == 1) {
						if (this.charges[i].x + this.charges[i].width < 0) {
							if (this.charges[i].spawnCount == 0) {
								this.game.removeSprite(this.charges[i]);
								this.charges[i].spawnCount = 1;
								allIdle = 0;
							}
						} else {
							allIdle = 0;
						}
					}
				}
				if (allIdle != 0) {
					this.subPhase = 0;
					this.phase = 4;
					this.phaseStart = this.game.time;
					this.waitTicks = 400;
					break;
				}
				break;
			}
			case 7: {
				if (this.game.time - this.phaseStart < 1000L) {
					break;
				}
				this.phase = 0;
				this.finished = true;
				break;
			}
		}
	}

	/**
	 * Called every tick. It first retreats progress if finish() has run, then runs the script
	 * chosen by type; the type lists must match the methods' own assumptions.
	 */
	public final void update() {
		// Moves progress down 2 per tick and clamps it at goal. For example, 7 with goal 2 goes 5,
		// 3, 2. It sets game.dirty so the counter is redrawn.
		if (this.retreating && this.progress > this.goal) {
			this.progress -= 2;
			if (this.progress < this.goal) {
				this.progress = this.goal;
			}
			this.game.dirty = true;
		}
		if (this.type == 1 || this.type == 4 || this.type == 8 || this.type == 10) {
			this.updateCharge();
		} else if (this.type == 0) {
			this.updateScout();
		} else if (this.type == 11) {
			this.updateRanged();
		} else if (this.type == 2 || this.type == 13) {
			this.updateWave();
		} else {
			this.updateSpawn();
		}
	}

	/**
	 * Runs on the parent when a child wave reaches phase 4. survivorCount must already hold the
	 * number of units to keep, and the kept units are taken from the end of the array.
	 */
	private void finish() {
		this.retreating = true;
		// For example, 5 units with 2 survivors gives removeCount 3. Units 0 to 2 are destroyed,
		// and units 3 and 4 become the new units 0 and 1.
		this.removeCount = this.unitCount - this.survivorCount;
		this.activeCount = this.survivorCount;
		for (int i = 0; i < this.removeCount; i++) {
			this.game.removeSprite(this.units[i]);
			Sprite2 smoke = Sprite2.create(this.game.effectSprite, 0, 0, 0, 1, 0, (byte) 0);
			smoke.setPosition(this.units[i].x + (this.units[i].width - smoke.width) / 2, this.game.hudY);
			// The smoke starts at hudY, and fallAccum records the distance from there to the
			// unit's centre.
			smoke.fallAccum = this.units[i].y + (this.units[i].height - smoke.height) / 2 - this.game.hudY;
			this.game.spawnSprite(smoke);
			for (int z = 0; z < 3; z++) {
				Sprite2 burst = Sprite2.create(this.game.smokeSprite, -1 + z, 0, GameCanvas.randomRange(-4, -1), 1, GameCanvas.randomBelow(4) * 50, (byte) 0);
				burst.setPosition(this.units[i].x + (this.units[i].width - burst.width) / 2, this.units[i].y + this.units[i].height - burst.height + 3);
				this.game.spawnSprite(burst);
			}
		}
		// Replacing units with the trimmed array keeps units.length equal to activeCount for later
		// loops.
		Sprite2[] sprites = new Sprite2[this.activeCount];
		System.arraycopy(this.units, this.removeCount, sprites, 0, this.activeCount);
		this.units = sprites;
		// A floating label that shows goal minus levelIndex.
		Sprite2 counter = Sprite2.createLabel(new StringBuffer().append("").append(this.goal - this.levelIndex).toString(), 0, -4, (byte) 1);
		int counterX;
		int counterY;
		// With exactly one survivor, the label sits just below it. Otherwise, including zero
		// survivors, it is centred on this side's screen below the background.
		if (this.survivorCount == 1) {
			counterX = this.units[0].x + this.units[0].width / 2;
			counterY = this.units[0].y + this.units[0].height + 1;
		} else {
			counterX = this.game.screenWidth / 2;
			if (this.side == 1) {
				counterX += this.game.screenWidth;
			}
			counterY = (this.game.screenHeight + this.topOffset) / 2;
		}
		counter.setPosition(counterX, counterY);
		counter.flipped = true;
		this.game.spawnSprite(counter);
	}

	/**
	 * Draws the tile grid and then the background strip, relative to originX and originY. It
	 * undoes its translate at the end so later drawing keeps its own origin.
	 */
	public final void drawGrid(Graphics g, int originX, int originY) {
		g.translate(originX, originY);
		int y;
		int x = 0;
		for (int col = 0; col < this.columns; col++) {
			y = this.topOffset;
			for (int row = 0; row < this.rows; row++) {
				this.tiles[this.grid[col][row]].drawSprite(g, x, y);
				// The step is fixed at 24 pixels, so tiles are expected to be 24 pixels wide and
				// high to match columns and rows. The Graphics is already translated by originY,
				// so the tiles start at topOffset under the background.
				y += 24;
			}
			x += 24;
		}
		// The strip is drawn whole-width only screenWidth / width times. For example, 176 / 64
		// gives 2 copies covering 128 pixels. Here y serves as the x cursor.
		if (this.background != null) {
			x = this.background.width;
			y = 0;
			int repeats = this.game.screenWidth / x;
			for (int i = 0; i < repeats; i++) {
				this.background.drawSprite(g, y, 0);
				y += x;
			}
		}
		g.translate(-originX, -originY);
	}

	/**
	 * Shows progress out of 100, centred horizontally and half a font height above hudY.
	 */
	public final void drawProgress(Graphics g) {
		int centerX = this.game.screenWidth / 2;
		int textY = this.game.hudY - Game.fontSize / 2;
		GameCanvas.drawAlignedText(g, new StringBuffer().append(this.progress).append("/").append(100).toString(), centerX, textY, 1, 3);
	}

	/**
	 * Leaves the Graphics colour set to 0x404040 for any drawing that follows with the same
	 * Graphics.
	 */
	public final void drawOverlay(Graphics g) {
		g.setColor(0x404040);
		for (int i = 0; i < this.activeCount; i++) {
		}
	}
}
