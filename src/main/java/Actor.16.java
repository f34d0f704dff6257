import javax.microedition.lcdui.Graphics;

final class Actor {
	int flags;
	static int globalFlags;
	static Sprite[] spriteBank;
	short spriteIndex = -1;
	short animId;
	short frameIndex3;
	short frameTick;
	short nextAnimId = -1;
	int[] bounds;
	int kind;
	int posX;
	int posY;
	int posZ;
	int angle;
	int speed;
	int velX;
	int velY;
	int velZ;
	int screenX;
	int screenY;
	int scale;
	int scale2;
	/**
	 * 256 is a scale of 1.0 in the 8.8 fixed point used by the box code.
	 */
	int fixedScale = 256;
	short[] animData;
	boolean active;
	boolean visible;
	int state;
	int hitIndex;
	Actor target;
	int health;
	int maxEnergy;
	static Actor focusActor;
	static boolean viewLocked;
	static Actor player;
	static int level;
	static boolean alarm;
	static short[] scriptData;
	static short[][] scriptTables;
	static int aimAngle;
	static short[] spawnIds;
	static byte[] spawnTypes;
	static int[] slotXs;
	static int[] slotYs;
	static int[] slotZs;
	static short[][] pathTables;
	static short[][] attackFrames = Actor.attackFrameData;
	boolean onScreen;
	int order;
	static int targetIndex;
	static int aimZ;

	static boolean hiResTwoAxis;
	static int buyCursor;
	static Actor hoverUnit;
	static int cursorX;
	static int cursorY;
	static int columnIndex;
	static int rowIndex;

	// Target reticle update, driven by the current state
	final void updateState4() {
		switch (this.state) {
			case 0: {
				updateVisibleList(true, true);
				if (Actor.targetCount > 0) {
					Actor.targetIndex = 0;
					setMode(1);
					return;
				}
				this.posX = Actor.player.posX;
				// With no target, the reticle is parked ahead of the player: attackFrames[5][1] <<
				// 8 forward and 12800 above.
				this.posY = Actor.player.posY + (Actor.attackFrames[5][1] << 8);
				this.posZ = Actor.player.posZ + 12800;
				this.projectToScreenLimited(Globals.cameraMode);
				this.screenX += 200 - Globals.cameraX;
				// Solves screenX = (posX - cameraPosX) * focalLength / posZ + cameraX for posX.
				// This turns the shifted screen position back into world X.
				this.posX = (((this.screenX - Globals.cameraX) * this.posZ) / Globals.focalLength) + Globals.cameraPosX;
				return;
			}
			case 1: {
				final Actor car;
				if ((car = Actor.getCarAt(Actor.targetIndex)) == null) {
					setMode(0);
					return;
				}
				int x = car.posX + Actor.getLiftBias(car);
				final int z;
				final int y = car.posZ + Actor.getCollisionRadius(car);
				int w = (car.posY - Globals.cameraDepth);
				x = ((x - Globals.cameraPosX) * Globals.focalLength) / w + Globals.cameraX;
				z = ((Globals.cameraHeight - y) * Globals.focalLength) / w + Globals.cameraY;
				// Eases towards the target for a few frames (aimZ counts them). Once aimZ reaches
				// 3 it snaps exactly and the lock holds.
				if (Actor.aimZ >= 3) {
					this.screenX = x;
					this.screenY = z;
					setMode(2);
				} else {
					this.screenX = lerp(this.screenX, x, 0, 1, 2);
					this.screenY = lerp(this.screenY, z, 0, 1, 2);
				}
				Actor.aimZ++;
				break;
			}
			case 2: {
				if (Actor.targetIndex < 0)
					Actor.targetIndex = 0;

				if (player.target != null) {
					final Actor target = player.target;
					int x, y, z, w;
					x = target.posX + Actor.getLiftBias(target);
					z = target.posZ + Actor.getCollisionRadius(target);
					w = (target.posY - Globals.cameraDepth);
					x = ((x - Globals.cameraPosX) * Globals.focalLength) / w + Globals.cameraX;
					y = ((Globals.cameraHeight - z) * Globals.focalLength) / w + Globals.cameraY;
					// A locked target that projects below row 210 loses the lock.
					if (y > 210) {
						setMode(0);
						return;
					}
					this.screenX = x;
					this.screenY = y;
				}

				boolean scanChanged = updateVisibleList(false, (!Globals.isKeyDown(1040) && Actor.player.state != 18 && Actor.hiResTwoAxis));
				if (scanChanged) {
					Actor.targetIndex = 0;
					setMode(1);
				}
				if (Actor.targetCount == 0) {
					setMode(0);
				} else if (targetCount > 1 && Globals.isPressed(32768)) {
					Actor.targetIndex++;
					// Cycling wraps, e.g. with 3 targets: 0, 1, 2, 0.
					if (Actor.targetIndex == Actor.targetCount) {
						Actor.targetIndex = 0;
					}
					hiResTwoAxis = false;
					setMode(1);
				}
				break;
			}
			case 4: {
				this.posX = Actor.player.posX;
				this.posY = Actor.player.posY + (Actor.attackFrames[5][1] << 8);
				this.projectToScreenLimited(Globals.cameraMode);
				this.screenX += (200 - Globals.cameraX);
				this.posX = (((this.screenX - Globals.cameraX) * this.posZ) / (Globals.focalLength)) + Globals.cameraPosX;
				updateVisibleList(false, true);
				break;
			}
			case 5: {
				updateVisibleList(false, !Globals.isKeyDown(1040));
				return;
			}
			case 6: {
				return;
			}
		}

	}

	final void drawCar(final Graphics graphics) {
		int carIndex = 0;
		if (Actor.player.kind == 22 && Actor.level == 0) {
			// Maps aimAngle % 8 as 1 -> 2, 2 -> 1, 3..7 -> 0, 0 -> 0. For example aimAngle 9 gives
			// 1, which becomes 2.
			carIndex = Actor.aimAngle % 8;
			if (carIndex == 1)
				carIndex = 2;
			else if (carIndex == 2)
				carIndex = 1;
			else if (carIndex > 2)
				carIndex = 0;
		} else if (!Actor.alarm && Actor.aimAngle > 0) {
			// Alternates 1, 2, 1, ... for aimAngle 1, 2, 3, ...
			carIndex = 1 + (Actor.aimAngle - 1) % 2;
		}
		switch (this.state) {
			case 0: {
				Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;

				if (Actor.player.kind == 24 || Actor.player.kind == 23) {
					return;
				}
				Actor.spriteBank[this.spriteIndex].drawSequence(graphics, carIndex + (Actor.player.kind == 22 && Actor.level == 4 ? 0 : 3), this.screenX, this.screenY, 0);
				break;
			}
			case 1: {
				final Actor target;
				final int health;
				target = Actor.getCarAt(Actor.targetIndex);
				// Health in thirds: health * 3 / maxEnergy. For example 50 of 100 gives 1. Full
				// health gives 3, which is clamped to palette 2.
				health = (target.health * 3) / target.maxEnergy;
				Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : ((health > 2) ? 2 : health);
				Actor.spriteBank[this.spriteIndex].drawSequence(graphics, carIndex + (Actor.player.kind == 22 && Actor.level == 4 ? 0 : 3), this.screenX, this.screenY, 0);
				break;
			}
			case 2: {
				Actor o;

				if ((o = Actor.player.target) == null) {
					Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
					Actor.spriteBank[this.spriteIndex].drawSequence(graphics, carIndex + (Actor.player.kind == 22 && Actor.level == 4 ? 0 : 3), this.screenX + 200 - Globals.cameraX, this.screenY, 0);
					break;
				}
				if (Actor.aimAngle == 1) {
					Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
				} else {
					final int health;
					health = (o.health * 3) / o.maxEnergy;
					Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : ((health > 2) ? 2 : health);
				}
				Actor.spriteBank[this.spriteIndex].drawSequence(graphics, carIndex + (Actor.player.kind == 22 && Actor.level == 4 ? 0 : 3), this.screenX, this.screenY, 0);

				// Pan the camera when the reticle nears a screen edge
				if (Actor.player.kind == 20 && (Actor.globalFlags & 2) != 0 && !Globals.isKeyDown(5) && !Globals.isKeyDown(64) && !Globals.isKeyDown(9) && !Globals.isKeyDown(256)) {
					// The tilt moves in steps of 256 and is held within -2560..2560, which is ten
					// steps each way.
					if (this.screenX < 35 && Globals.cameraTilt > -2560)
						Globals.cameraTilt -= 256;
					else if (this.screenX > 365 && Globals.cameraTilt < 2560)
						Globals.cameraTilt += 256;
				}

				break;
			}
			case 4:
			case 5: {
				if (this.state != 4) {
					// Position is relative to the player here
					this.posX += Actor.player.posX;
					this.posY += Actor.player.posY;
					this.posZ += Actor.player.posZ;
					this.projectToScreenLimited(Globals.cameraMode);
					this.posX -= Actor.player.posX;
					this.posY -= Actor.player.posY;
					this.posZ -= Actor.player.posZ;
				}

				Actor o;

				if ((o = Actor.player.target) == null) {
					Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
					Actor.spriteBank[this.spriteIndex].drawSequence(graphics, carIndex + 0, this.screenX, this.screenY, 0);
					break;
				}
				if (Actor.aimAngle == 1) {
					Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : 3;
				} else {
					final int health;
					health = (o.health * 3) / o.maxEnergy;
					Actor.spriteBank[this.spriteIndex].paletteIndex = Actor.alarm ? 4 : ((health > 2) ? 2 : health);
				}

				Actor.spriteBank[this.spriteIndex].drawSequence(graphics, carIndex + 0, this.screenX, this.screenY, 0);

				break;
			}
		}
	}

	final void drawShadow(final Graphics g) {
		if (Globals.paused)
			return;

		int pal = Globals.sprites[1].paletteIndex;
		switch (this.state) {
			case 0: {
				if ((Actor.player.kind == 22 && Actor.player.visible && (Actor.globalFlags & 0x800) != 0)
						|| (Actor.player.kind == 20 && Actor.player.visible && (Actor.globalFlags & 0x10) != 0 && Actor.player.state != 17)
						|| ((Actor.globalFlags & 0x800) != 0)) {
					// Every case exits with break rather than return, so the palette restore at
					// the end still runs.
					break;
				}
				Actor.spriteBank[40].drawLayer(g, this.animId, this.frameIndex3, this.screenX, this.screenY, this.flags);

				Globals.sprites[0].paletteIndex = 2;
				Globals.drawAt(Globals.rotationFor(Actor.cursorY << 1), 0, this.screenX + Actor.dirXTable[Actor.rowIndex][Actor.columnIndex], this.screenY + Actor.dirYTable[Actor.rowIndex][Actor.columnIndex], Actor.dirZTable[Actor.rowIndex][Actor.columnIndex]);
				Globals.sprites[0].paletteIndex = 0;
				break;
			}
			case 1: {
				if (Actor.hoverUnit == null)
					break;
				if (Actor.columnIndex == 1 && Actor.rowIndex == 1)
					break;
				Actor.spriteBank[40].drawLayer(g, this.animId, this.frameIndex3, this.screenX, this.screenY, this.flags);
				break;
			}
		}
		Globals.sprites[1].paletteIndex = pal;
	}

	// Projects the marker to the screen and clamps it to the edges; false when it stays centred
	private boolean updateScreenPosition() {
		this.scale = this.posY - Globals.cameraDepth;
		// Projects only when more than 256 in front of the camera. The depth is then shifted down
		// by 8 bits.
		if (this.scale > 256) {
			this.screenX = ((this.posX - Globals.cameraPosX) * Globals.focalLength) / this.scale + Globals.cameraX;
			this.screenY = ((Globals.cameraHeight - this.posZ) * Globals.focalLength) / this.scale + Globals.cameraY;
			this.scale >>= 8;
		}

		if (Actor.hoverUnit != null && Actor.hoverUnit.visible && (Actor.hoverUnit.flags & 0x40) == 0) {
			int[] coords;
			final int z;
			coords = getCollisionBox(Actor.hoverUnit, 7);
			z = (10 * (int) (((long) Actor.hoverUnit.scale2 * Math.max((Actor.hoverUnit.fixedScale >> 1), 256)) >> 8)) >> 8;
			this.screenY = coords[1] - z - 4;
		}

		// A target behind the player is projected at the player's depth and pinned to row 220.
		// columnIndex picks the left, middle or right arrow.
		if ((Actor.player.posY - this.posY) > 0) {
			// Behind the player: pin to the bottom edge
			this.scale = Actor.player.posY - Globals.cameraDepth;
			this.screenX = ((this.posX - Globals.cameraPosX) * Globals.focalLength) / this.scale + Globals.cameraX;
			if (this.screenX < 20) {
				this.screenX = 3;
				Actor.columnIndex = 0;
			} else if (this.screenX > 380) {
				this.screenX = 397;
				Actor.columnIndex = 2;
			} else {
				Actor.columnIndex = 1;
			}
			Actor.rowIndex = 2;
			this.screenY = 220;
		} else {
			final int dx = this.posX - Actor.player.posX;
			// Farther than 102400 sideways from the player, or already off the left or right
			// screen edge, the marker is clamped to x 3 or 397.
			if (dx >= -102400 && this.screenX >= 3) {
				if (dx <= 102400 && this.screenX <= 397) {
					Actor.columnIndex = 1;
				} else {
					this.screenX = 397;
					Actor.columnIndex = 2;
				}
			} else {
				this.screenX = 3;
				Actor.columnIndex = 0;
			}

			if (this.screenY < 40) {
				this.screenY = 40;
				Actor.rowIndex = 0;
			} else if (this.screenY <= 220) {
				Actor.rowIndex = 1;
				// The only centred case returns false. Here the marker uses cursorX's sequence and
				// is kept within x 36..364.
				if (Actor.columnIndex == 1) {
					this.setSequence(Actor.cursorX);
					if (this.screenX < 36) {
						this.screenX = 36;
					} else if (this.screenX > 364) {
						this.screenX = 364;
					}
					return false;
				}
				return true;
			} else {
				this.screenY = 220;
				Actor.rowIndex = 2;
			}
		}

		return true;
	}

	// Closest living actor of the wanted kind (0 means any kind from 100 to 199)
	private static Actor findNearestCar() {
		int best = Integer.MAX_VALUE;
		Actor nearest = null;
		for (int i = 0; i < Globals.numObjects; i++) {
			int dist;
			// A buyCursor of 0 accepts any kind from 100 to 199 (kind / 100 == 1). The strict <
			// keeps the earlier object on equal distances.
			if (Globals.objects[i] != null && (Globals.objects[i].kind == Actor.buyCursor || Actor.buyCursor == 0 && Globals.objects[i].kind / 100 == 1) && Globals.objects[i].active
					&& Globals.objects[i].health > 0 && (dist = Actor.player.distanceSq(Globals.objects[i])) < best) {
				nearest = Globals.objects[i];
				best = dist;
			}
		}
		return nearest;
	}

	private static int[] getCollisionBox(final Actor car, final int pad) {
		final int adjust;
		final int[] c;
		c = new int[4];

		adjust = lerp(0, 10, 0, pad, 7);
		// scale2 and fixedScale are both 8.8 fixed point, and their product is taken in long
		// before shifting. For example 256 * 256 >> 8 = 256, which leaves the bounds unscaled.
		// Each side gets 2 extra pixels.
		c[0] = car.screenX + ((car.bounds[0] - adjust) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8) - 2;
		c[1] = car.screenY + ((car.bounds[1] - adjust) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8) - 2;
		c[2] = car.screenX + ((car.bounds[2] + adjust) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8) + 2;
		c[3] = car.screenY + ((car.bounds[3] + adjust) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8) + 2;

		return c;
	}

	private static int[] getExpandedBounds(final Actor car, final int pad) {
		final int[] bounds = new int[4];
		int[] b = getBoundsFor(car);
		bounds[0] = car.screenX + ((b[0] - pad) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8);
		bounds[1] = car.screenY + ((b[1] - pad) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8);
		bounds[2] = car.screenX + ((b[2] + pad) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8);
		bounds[3] = car.screenY + ((b[3] + pad) * (int) (((long) car.scale2 * (long) car.fixedScale) >> 8) >> 8);
		return bounds;
	}

	// Visible targets of the previous scan, by object index
	static short[] prevVisible = new short[50];
	static int targetCount;
	// Visible targets of the current scan and their distances
	static short[] unitSlotsB = new short[50];
	static int[] slotValues = new int[50];
	static int candidateCount;

	// Collects the targets in view, sorted by distance; true when the lock has to be reacquired
	private static boolean updateVisibleList(final boolean resort, final boolean skipReposition) {
		int minX, maxX;
		boolean doResort;
		boolean changed;
		candidateCount = 0;
		if (Actor.player.kind == 20 && (Actor.globalFlags & 2) != 0) {
			minX = 0;
			maxX = 400;
		} else {
			minX = 35;
			maxX = 365;
		}
		final int lim;
		lim = maxX;
		for (int i = 0; i < Globals.numObjects; i++) {
			Actor obj;
			// Keeps only objects with flag 0x20 set and flag 0x200 clear.
			if ((obj = Globals.objects[i]) == null || (obj.flags & 0x220) != 32) {
				continue;
			}
			// Depth window: strictly in front of the player, and nearer than the current level's
			// attackFrames range.
			if (!obj.active || obj.health <= 0 || obj.posY <= Actor.player.posY || obj.posY >= Actor.player.posY + (Actor.attackFrames[Actor.level][1] << 8)) {
				continue;
			}
			// The x test is strict on both sides. The vertical test passes if any part of the
			// scaled bounds overlaps rows 0 to 240.
			if (obj.screenX < lim && obj.screenX > minX && obj.screenY + ((obj.bounds[1] * obj.scale2) >> 8) < 240 && obj.screenY + ((obj.bounds[3] * obj.scale2) >> 8) > 0) {
				Actor.unitSlotsB[candidateCount] = (short) i;
				Actor.slotValues[candidateCount] = player.distanceSq(obj);
				candidateCount++;
			}
		}

		if (candidateCount > 1) {
			// Sorts by distance, so index 0 is always the nearest target.
			sortByKey(Actor.unitSlotsB, Actor.slotValues, 0, candidateCount - 1);
		}

		doResort = resort;
		changed = false;
		if (!resort) {
			if (Actor.targetCount == candidateCount) {
				for (int i = 0; i < candidateCount; i++) {
					if (Actor.prevVisible[i] != Actor.unitSlotsB[i]) {
						changed = true;
						break;
					}
				}

				if (changed) {
					// Follow the locked target to its new place in the list
					for (int i = 0; i < candidateCount; i++) {
						// With skipReposition the search only covers positions up to the current
						// index, so the lock can move towards the front of the list but never
						// further back.
						if ((skipReposition && Actor.targetIndex >= i) || (!skipReposition && Actor.targetIndex >= 0)) {
							// prevVisible still holds the previous scan here, so this looks up the
							// old locked target. It must run before the copy below overwrites
							// prevVisible.
							if (Actor.prevVisible[Actor.targetIndex] == Actor.unitSlotsB[i]) {
								Actor.targetIndex = i;
								break;
							}
						}
					}
				}
			} else {
				for (int i = 0; i < candidateCount; i++) {
					if ((skipReposition && Actor.targetIndex >= i) || (!skipReposition && Actor.targetIndex >= 0)) {
						if (Actor.prevVisible[Actor.targetIndex] == Actor.unitSlotsB[i]) {
							changed = true;
							Actor.targetIndex = i;
							break;
						}
					}
				}

				// The count changed and the locked target is gone from view, so the caller has to
				// pick a new one.
				if (!changed) {
					doResort = true;
				}
			}
		}

		for (int i = 0; i < candidateCount; i++) {
			Actor.prevVisible[i] = Actor.unitSlotsB[i];
		}
		targetCount = candidateCount;

		return doResort;
	}

	private static Actor getCarAt(final int idx) {
		// Valid only for 0 <= idx < targetCount. prevVisible holds object indices from the last
		// scan.
		return Globals.objects[Actor.prevVisible[idx]];
	}

	// Quicksort of values by ascending keys
	private static void sortByKey(final short[] values, final int[] keys, final int lo, final int hi) {
		int l, r, pivot;
		l = lo;
		r = hi;
		// Hoare-style partition. Keys and values are swapped together, so each object index stays
		// paired with its distance. Needs lo <= hi; the caller only sorts two or more entries.
		pivot = keys[(lo + hi) / 2];
		do {
			while (keys[l] < pivot)
				l++;
			while (keys[r] > pivot)
				r--;
			if (l <= r) {
				// Swap keys and values
				final short s;
				s = values[l];
				values[l] = values[r];
				values[r] = s;
				final int t;
				t = keys[l];
				keys[l] = keys[r];
				keys[r] = t;
				l++;
				r--;
			}
		} while (l <= r);
		if (lo < r)
			sortByKey(values, keys, lo, r);
		if (l < hi)
			sortByKey(values, keys, l, hi);
	}

	private void applyEvent(final int slot, final int cursor, final int type) {
		switch (type) {
			case 0:
				this.state = 0;
				Actor.cursorX = 8;
				break;
			case 1:
				this.state = 0;
				Actor.cursorX = 9;
				break;
			case 2:
				this.state = 0;
				Actor.cursorX = 10;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				this.state = 1;
				// Types 3..6 map to cursorX 11..14 and switch to state 1. Unlisted types leave
				// state and cursorX unchanged.
				Actor.cursorX = type - 3 + 11;
				if (type == 3) {
					Actor.cursorX = 11;
				}
				break;
			case 7:
				this.state = 0;
				Actor.cursorX = 15;
				break;
			case 8:
				this.state = 0;
				Actor.cursorX = 16;
				break;
		}

		switch (this.state) {
			case 0: {
				this.posX = Actor.slotXs[slot];
				this.posY = Actor.slotYs[slot];
				// In state 0 the marker sits 25600 above the slot's Z.
				this.posZ = Actor.slotZs[slot] + 25600;
				break;
			}
			case 1: {
				Actor.buyCursor = cursor;
				break;
			}
		}
	}

	final void updateView() {
		if (Globals.paused)
			return;

		switch (this.state) {
			case 1:
				if ((Actor.hoverUnit = Actor.findNearestCar()) == null) {
					break;
				}
				this.posX = Actor.hoverUnit.posX;
				this.posY = Actor.hoverUnit.posY;
				this.posZ = Actor.hoverUnit.posZ;

				Actor.cursorY = this.distance(Actor.player) >> 8;

				// Sequences are only updated at an edge. The centre entry of angleOffsets is never
				// used here, because that case returns false.
				if (this.updateScreenPosition()) {
					this.setSequence(17 + Actor.angleOffsets[Actor.rowIndex][Actor.columnIndex]);
				}
				break;
			case 0:
				Actor.cursorY = this.distanceXY(Actor.player) >> 8;
				if (this.updateScreenPosition()) {
					this.setSequence(0 + Actor.angleOffsets[Actor.rowIndex][Actor.columnIndex]);
				}
				break;
		}
	}

	// Sequence offset by [row][column] of the screen edge
	static int angleOffsets[][] = {
			{ 7, 0, 1 },
			{ 6, -1, 2 },
			{ 5, 4, 3 }
	};

	static int dirXTable[][] = {
			{ 30, 0, -30 },
			{ 25, 0, -25 },
			{ 30, 0, -30 }
	};

	static int dirYTable[][] = {
			{ 0, 24, 0 },
			{ 0, -30, 0 },
			{ 0, -20, 0 }
	};

	static int dirZTable[][] = {
			{ 20, 17, 24 },
			{ 6, 33, 10 },
			{ 36, 33, 40 }
	};

	static int hintId;
	static int bannerTimer;
	static int bannerAction;

	private static void setHintId(final int id) {
		hintId = id;
	}

	static void clearHint() {
		hintId = -1;
	}

	static boolean drawHint(final Graphics g) {
		if (hintId >= 0) {
			Globals.drawHintOverlay(g, hintId);
			return true;
		} else {
			return false;
		}
	}

	private static void startBanner(final int duration, final int action) {
		// Stored as duration * 1500 and shown as bannerTimer / 1000. For example duration 2 gives
		// 3000, which displays as 3.
		bannerTimer = (duration * 1500);
		bannerAction = action;
	}

	// Countdown banner; runs its script when the time is up
	static boolean drawBanner(final Graphics g) {
		if (bannerTimer > 0) {
			Actor.spriteBank[11].drawSequence(g, 12, 200, 4, 0);
			Globals.sprites[0].paletteIndex = 0;
			Globals.drawAt(Text.loadText(Globals.formatTime((long) (bannerTimer / 1000))), 0, 200, 12, 3);
			// The timer only counts down while gameState is 6.
			if (Globals.gameState == 6) {
				bannerTimer -= Globals.frameDelta;
			}
			// After the timer reaches zero, the next call returns false. The script therefore runs
			// only on the frame the timer crosses zero.
			if (bannerTimer <= 0) {
				Actor.runScript(bannerAction);
			}
			return true;
		}
		return false;
	}

	static short[] mQueuedObjects = new short[200];

	static int mNumObjects;

	static int addToQueue(final short event) {
		// Returns the index the event was stored at.
		mQueuedObjects[mNumObjects++] = event;
		return mNumObjects - 1;
	}

	static int[][] saBoxList = new int[400][];

	static short[] sItemFlags = new short[400];
	static Actor[] sItemTargets = new Actor[400];
	static int sCurrentIndex;

	// Reuses the first freed slot, or appends a new one
	private int allocSlot() {
		// Scans below sCurrentIndex for the first slot flagged 0x400 (freed). If none is found, i
		// ends at sCurrentIndex and a new slot is appended. A box array already in the slot is
		// kept and reused.
		int i;
		for (i = 0; i < Actor.sCurrentIndex && (Actor.sItemFlags[i] & 0x400) == 0; i++) {
		}
		Actor.sItemFlags[i] = 0;
		Actor.sItemTargets[i] = this;
		if (Actor.saBoxList[i] == null) {
			Actor.saBoxList[i] = new int[6];
		}
		if (i == Actor.sCurrentIndex) {
			Actor.sCurrentIndex++;
		}
		return i;
	}

	static void freeSlot(final int idx) {
		if (idx < 0)
			return;

		// Marks the slot freed, then drops any freed slots from the top so sCurrentIndex stays
		// just past the last live slot. A negative index is ignored.
		Actor.sItemFlags[idx] |= 0x400;
		while (Actor.sCurrentIndex > 0 && (Actor.sItemFlags[Actor.sCurrentIndex - 1] & 0x400) != 0) {
			Actor.sCurrentIndex--;
		}
	}

	private void setBox(final int[] box) {
		Actor.saBoxList[hitIndex] = box;
	}

	// Box around a centre point with the given half extents
	private void setBoxCentred(final int centreX, final int centreY, final int halfWidth, final int halfHeight) {
		// Z is fixed at 0 on both corners.
		Actor.saBoxList[hitIndex][0] = centreX - halfWidth;
		Actor.saBoxList[hitIndex][1] = centreY - halfHeight;
		Actor.saBoxList[hitIndex][2] = 0;

		Actor.saBoxList[hitIndex][3] = centreX + halfWidth;
		Actor.saBoxList[hitIndex][4] = centreY + halfHeight;
		Actor.saBoxList[hitIndex][5] = 0;
	}

	private void setBoxRaw(final int a0x, final int a0y, final int a0z, final int a1x, final int a1y, final int a1z) {
		Actor.saBoxList[hitIndex][0] = a0x;
		Actor.saBoxList[hitIndex][1] = a0y;
		Actor.saBoxList[hitIndex][2] = a0z;

		Actor.saBoxList[hitIndex][3] = a1x;
		Actor.saBoxList[hitIndex][4] = a1y;
		Actor.saBoxList[hitIndex][5] = a1z;
	}
}
