import javax.microedition.lcdui.Graphics;

// Game entity: players, enemies, projectiles and the other actors of a level.
final class Actor
{
	int flags;
	static int globalFlags;
	static SpriteSheet[] sprites;        // sprite resource pool
	short spriteIndex = -1;  // index into sprites for the main animation
	short animId;
	short frameIndex;
	short frameTick;
	short spriteIndex2 = -1; // index into sprites for the second animation
	short animId2;
	short frameIndex2;
	short frameTick2;
	int[] bounds;     // current animation clip
	int storedParam;
	int kind;
	int posX;
	int posY;
	int posZ;
	int offsetX;
	int offsetY;
	int offsetZ;
	int initialParam;
	int velX;
	int velY;
	int velZ;
	int angleStep;
	int screenX;           // projected screen X
	int screenY;           // projected screen Y
	int depth;             // distance from camera, set by projectToScreen()
	int scale;             // projected size factor
	short[] params;
	boolean active;
	int state;
	int category;
	int variant;
	int itemSlot;          // index into itemFlags
	int counter;
	int timer;
	int auxSlot;
	int slot;
	int extraSlot;
	int health;
	int mass;
	static Actor leader;
	Actor child;
	static boolean paused;
	static int cooldown;
	static Actor player;
	static int multiplier = 1;
	static short[] typeTable;
	static short[][] frameTable;
	static short[] sharedValues;
	static int[] slotX;
	static int[] slotY;
	static int[] slotZ;
	static short[] slotValues;
	int mode;
	static short[] itemFlags = new short[400];         // unit/item state flags
	short[] effect;        // [0] health threshold, [1] script started when it is reached
	int scriptId;

	// Reads the actor's state from bs at offset i; returns the number of bytes read.
	final int loadState(byte[] bs, int i) {
		int start = i;
		category = bs[i++];
		active = bs[i++] != 0;
		state = bs[i++];
		setAnimation(bs[i++]);
		health = GameCanvas.readShort(bs, i);
		i += 2;
		mass = GameCanvas.readShort(bs, i);
		i += 2;
		posX = GameCanvas.readInt(bs, i);
		i += 4;
		posY = GameCanvas.readInt(bs, i);
		i += 4;
		posZ = GameCanvas.readInt(bs, i);
		i += 4;
		flags = GameCanvas.readInt(bs, i);
		i += 4;
		extraSlot = GameCanvas.readShort(bs, i);
		i += 2;
		if (extraSlot > 0) {
			slotValues[extraSlot] = GameCanvas.readShort(bs, i);
			i += 2;
		}
		slot = GameCanvas.readShort(bs, i);
		i += 2;
		slotValues[slot] = GameCanvas.readShort(bs, i);
		i += 2;
		// auxSlot is not read from the record; the value goes to whatever auxSlot already holds.
		slotValues[auxSlot] = GameCanvas.readShort(bs, i);
		i += 2;
		initialParam = GameCanvas.readShort(bs, i);
		i += 2;
		offsetX = GameCanvas.readInt(bs, i);
		i += 4;
		offsetY = GameCanvas.readInt(bs, i);
		i += 4;
		offsetZ = GameCanvas.readInt(bs, i);
		i += 4;
		timer = GameCanvas.readInt(bs, i);
		i += 4;
		// A non-zero marker byte is followed by six shorts for effect.
		if (bs[i++] != 0) {
			effect = new short[6];
			for (int n = 0; n < 6; n++) {
				effect[n] = GameCanvas.readShort(bs, i);
				i += 2;
			}
		}
		scriptId = -1;
		switch (kind) {
			case 8:
				// A dead actor whose health is not locked keeps its item slot, marked 0x800,
				// unless 0x800 is already in flags. In that case the item is released and the slot
				// cleared.
				if (health <= 0 && (flags & 0x200) == 0) {
					storedParam = params[4];
					if ((flags & 0x800) == 0) {
						itemFlags[itemSlot] &= ~2;
						itemFlags[itemSlot] |= 0x800;
						break;
					}
					releaseItem(itemSlot);
					itemSlot = -1;
				}
				break;
			case 20:
			case 22:
			case 23:
				if (frameTable == null) {
					frameTable = new short[9][2];
				}
				if (typeTable == null) {
					typeTable = new short[9];
				}
				for (int n = 0; n < 9; n++) {
					frameTable[n][0] = GameCanvas.readShort(bs, i);
					i += 2;
					frameTable[n][1] = GameCanvas.readShort(bs, i);
					i += 2;
					typeTable[n] = 0;
				}
				multiplier = GameCanvas.readShort(bs, i);
				i += 2;
				// Kinds 20 to 24 make the actor just loaded the player.
				player = this;
				if (kind == 20) {
					changePlayerState(0);
					break;
				}
				if (kind == 22) {
					changeBossState(0);
					break;
				}
				if (kind == 23) {
					changeGuardianState(0);
				}
				break;
			case 24:
				player = this;
				break;
			case 100:
				{
					variant = bs[i++];
					short itemState = GameCanvas.readShort(bs, i);
					i += 2;
					// An item state of -1 means no move parameter follows either.
					if (itemState != -1) {
						itemFlags[itemSlot] = itemState;
						short moveParam = GameCanvas.readShort(bs, i);
						i += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					break;
				}
			case 101:
				{
					short itemState = GameCanvas.readShort(bs, i);
					i += 2;
					if (itemState != -1) {
						itemFlags[itemSlot] = itemState;
						short moveParam = GameCanvas.readShort(bs, i);
						i += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					// These three ints are always present for kind 101, whether or not an item
					// state was stored.
					slotX[slot] = GameCanvas.readInt(bs, i);
					i += 4;
					slotY[slot] = GameCanvas.readInt(bs, i);
					i += 4;
					slotZ[slot] = GameCanvas.readInt(bs, i);
					i += 4;
					break;
				}
			case 103:
				{
					short itemState = GameCanvas.readShort(bs, i);
					i += 2;
					if (itemState != -1) {
						itemFlags[itemSlot] = itemState;
						short moveParam = GameCanvas.readShort(bs, i);
						i += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					break;
				}
			case 105:
				{
					variant = bs[i++];
					short itemState = GameCanvas.readShort(bs, i);
					i += 2;
					if (itemState != -1) {
						itemFlags[itemSlot] = itemState;
						short moveParam = GameCanvas.readShort(bs, i);
						i += 2;
						moveTo(posX, posY, moveParam << 8, 2560);
					}
					break;
				}
			default:
				break;
		}
		return i - start;
	}

	// ----- ANIMATION -----
	final void setAnimation(int anim) {
		// Setting the current animation again does not restart it.
		if (anim != animId) {
			animId = (short) anim;
			frameIndex = 0;
			frameTick = 0;
		}
	}

	private void resetFrame() {
		frameIndex = 0;
		frameTick = 0;
	}

	// True on the last tick of the last frame of the main animation.
	private boolean isAnimationFinished() {
		// A frame with duration 0 counts as finished once it is the last frame.
		if (frameIndex != sprites[spriteIndex].frameCount(animId) - 1) {
			return false;
		}
		int duration;
		if ((duration = sprites[spriteIndex].frameDuration(animId, frameIndex)) != 0 && frameTick != duration - 1) {
			return false;
		}
		return true;
	}

	private void setAnimation2(int anim) {
		if (anim != animId2) {
			animId2 = (short) anim;
			frameIndex2 = 0;
			frameTick2 = 0;
		}
	}

	// True on the last tick of the last frame of the second animation.
	private boolean isAnimation2Finished() {
		if (frameIndex2 != sprites[spriteIndex2].frameCount(animId2) - 1) {
			return false;
		}
		int duration;
		if ((duration = sprites[spriteIndex2].frameDuration(animId2, frameIndex2)) != 0 && frameTick2 != duration - 1) {
			return false;
		}
		return true;
	}

	private void advanceFrame() {
		if (spriteIndex == -1) {
			return;
		}
		// A negative frameTick marks a static image. currentBounds then uses animation or module
		// bounds instead of frame bounds.
		if (frameTick < 0) {
			return;
		}
		if (sprites[spriteIndex] == null) {
			return;
		}
		int duration;
		// A duration of 0 holds the current frame indefinitely.
		if ((duration = sprites[spriteIndex].frameDuration(animId, frameIndex)) == 0) {
			return;
		}
		frameTick++;
		if (duration > frameTick) {
			return;
		}
		frameTick = 0;
		frameIndex++;
		if (frameIndex >= sprites[spriteIndex].frameCount(animId)) {
			frameIndex = 0;
		}
	}

	private void advanceFrame2() {
		if (spriteIndex2 == -1) {
			return;
		}
		if (frameTick2 < 0) {
			return;
		}
		if (sprites[spriteIndex2] == null) {
			return;
		}
		int duration;
		if ((duration = sprites[spriteIndex2].frameDuration(animId2, frameIndex2)) == 0) {
			return;
		}
		frameTick2++;
		if (duration > frameTick2) {
			return;
		}
		frameTick2 = 0;
		frameIndex2++;
		if (frameIndex2 >= sprites[spriteIndex2].frameCount(animId2)) {
			frameIndex2 = 0;
		}
	}

	private int[] currentBounds() {
		if (sprites[spriteIndex] != null) {
			if (frameTick >= 0) {
				sprites[spriteIndex].frameBounds(bounds, animId, frameIndex, 0, 0, flags);
			} else if (animId >= 0) {
				sprites[spriteIndex].animBounds(bounds, animId, 0, 0);
			} else if (frameIndex >= 0) {
				sprites[spriteIndex].moduleBounds(bounds, frameIndex, 0, 0, flags);
			}
		}
		return bounds;
	}

	// ----- COLLISION -----
	// Rectangles are {left, top, right, bottom}; boxes are {minX, minY, minZ, maxX, maxY, maxZ}.
	// A box whose minZ equals its maxZ ignores z.
	private static boolean rectsOverlap(int[] rect, int[] other) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		if (rect[0] <= other[2] && rect[2] >= other[0] && rect[1] <= other[3] && rect[3] >= other[1]) {
			return true;
		}
		return false;
	}

	private static boolean pointInRect(int x, int y, int[] rect) {
		if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
			return true;
		}
		return false;
	}

	private static boolean pointInBounds(int x, int y, int left, int top, int right, int bottom) {
		if (x >= left && x <= right && y >= top && y <= bottom) {
			return true;
		}
		return false;
	}

	private static boolean pointInBox(int x, int y, int z, int[] box) {
		if (x >= box[0] && x <= box[3] && y >= box[1] && y <= box[4] && (box[2] == box[5] || z >= box[2] && z <= box[5])) {
			return true;
		}
		return false;
	}

	private static boolean pointInBoxXY(int x, int y, int[] box) {
		if (x >= box[0] && x <= box[3] && y >= box[1] && y <= box[4]) {
			return true;
		}
		return false;
	}

	private static boolean pointInBoxCoords(int x, int y, int z, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		if (x >= minX && x <= maxX && y >= minY && y <= maxY && (minZ == maxZ || z >= minZ && z <= maxZ)) {
			return true;
		}
		return false;
	}

	private static boolean boxOverlaps(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int[] box) {
		// Only the given box's z extent decides whether z is ignored.
		if (minX <= box[3] && maxX >= box[0] && minY <= box[4] && maxY >= box[1] && (box[5] == box[2] || minZ <= box[5] && maxZ >= box[2])) {
			return true;
		}
		return false;
	}

	// Samples the segment from (x1, y1, z1) to (x2, y2, z2) in 8.8 fixed-point steps.
	private static boolean segmentHitsBox(int x1, int y1, int z1, int x2, int y2, int z2, int[] box) {
		if (!boxOverlaps(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2),
				box)) {
			return false;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dz = z2 - z1;
		int step;
		// Samples run at t = 0, step, 2*step ... up to 256 (1.0), with step chosen so consecutive
		// samples move no more than the box's y depth. Example: a box 1024 deep and dy = 4096 give
		// step 64, so five points. With dy == 0 the step is 512, so only the start point is
		// tested.
		if ((step = dy == 0 ? 512 : (int) (((long) (box[4] - box[1]) << 8) / Math.abs(dy))) < 1) {
			step = 1;
		}
		int t = 0;
		while (true) {
			int current = t;
			if (t > 256) {
				return false;
			}
			if (pointInBox(x1 + (int) ((long) dx * current >> 8), y1 + (int) ((long) dy * current >> 8),
					z1 + (int) ((long) dz * current >> 8), box)) {
				return true;
			}
			t = current + step;
		}
	}

	// ----- PROJECTION -----
	private boolean projectToScreen() {
		depth = posY - GameCanvas.cameraY;
		// The 256 lower bound keeps depth >> 8 at 1 or more, so the scale division below cannot
		// divide by zero. Screen coordinates use the fixed-point depth; depth and scale use whole
		// units. Example: a raw depth of 2560 leaves depth 10 and scale 25.6 * focalLength.
		if (depth >= 256 && depth <= GameCanvas.viewDistance << 8) {
			screenX = (posX - GameCanvas.cameraX) * GameCanvas.focalLength / depth + GameCanvas.screenCenterX;
			screenY = (GameCanvas.cameraZ - posZ) * GameCanvas.focalLength / depth + GameCanvas.screenCenterY;
			depth >>= 8;
			scale = 256 * GameCanvas.focalLength / depth;
			return true;
		}
		return false;
	}

	private boolean projectWithin(int maxDistance) {
		depth = posY - GameCanvas.cameraY;
		// The near limit is 12800, i.e. 50 units, instead of 1.
		if (depth >= 12800 && depth <= maxDistance << 8) {
			screenX = (posX - GameCanvas.cameraX) * GameCanvas.focalLength / depth + GameCanvas.screenCenterX;
			screenY = (GameCanvas.cameraZ - posZ) * GameCanvas.focalLength / depth + GameCanvas.screenCenterY;
			depth >>= 8;
			scale = 256 * GameCanvas.focalLength / depth;
			return true;
		}
		return false;
	}

	// ----- BATTLE: DAMAGE -----
	final void applyDamage(int dmg, Actor attacker) {
		// 0x843 selects modes 0, 1, 6 and 11. Hits from those modes never cause knockback.
		boolean attack = attacker != null && attacker.kind == 60 && (1 << attacker.mode & 0x843) != 0;
		boolean knockback = attacker != null && !attack;
		// A mass of zero or less gets no impulse instead of a division by zero. Example: mass 1200
		// gives impulse 256.
		int impulse = mass <= 0 ? 0 : 307200 / mass;
		switch (kind) {
			case 8:
				if (health <= 0) {
					return;
				}
				impulse = 0;
				break;
			case 20:
				if (GameCanvas.damageDisabled) {
					return;
				}
				// While in state 17, damage is passed on to the leader instead.
				if (state == 17 && leader != null) {
					leader.applyDamage(dmg, attacker);
					return;
				}
				if (isAttached() && (attack || attacker != null && attacker.kind == 60 && attacker.mode == 8)
						|| state == 28 && (attacker.kind != 9 || attacker.params[0] != 0) || state == 26 || state == 27) {
					return;
				}
				if (child == null) {
					child = new Actor(-1, 62, -1, 0);
					child.init(this, 1, ResourceStore.randomRange(14, 15), posX, posY, posZ);
				}
				if (health > 0) {
					if (dmg > 0 && GameCanvas.damageBonusTimer <= 0) {
						// Adds damageBonusLevel * 10 percent. Example: level 3 turns 50 into 65.
						// Resetting the timer to 11 stops the bonus from applying again while it
						// stays positive.
						dmg += dmg * (GameCanvas.damageBonusLevel * 10) / 100;
						GameCanvas.damageBonusTimer = 11;
					}
					GameCanvas.playSound(40);
				}
				if (paused) {
					impulse = 0;
				}
				break;
			case 22:
				if (GameCanvas.damageDisabled) {
					return;
				}
				if (state == 15 && (attacker.kind != 9 || attacker.params[0] != 0) || state == 7 || state == 8) {
					return;
				}
				if (health > 0) {
					if (dmg > 0 && GameCanvas.damageBonusTimer <= 0) {
						dmg += dmg * (GameCanvas.damageBonusLevel * 10) / 100;
						GameCanvas.damageBonusTimer = 11;
					}
					GameCanvas.playSound(40);
				}
				if (paused) {
					impulse = 0;
				}
				break;
			case 23:
			case 24:
				if (GameCanvas.damageDisabled) {
					return;
				}
				impulse = 0;
				if (kind == 23 && (globalFlags & 0x1000) != 0) {
					return;
				}
				if (health > 0) {
					if (dmg > 0 && GameCanvas.damageBonusTimer <= 0) {
						dmg += dmg * (GameCanvas.damageBonusLevel * 10) / 100;
						GameCanvas.damageBonusTimer = 11;
					}
					if (kind != 24) {
						GameCanvas.playSound(40);
					}
				}
				break;
			case 100:
				if (state == 5) {
					timer -= dmg;
					if (timer < 0) {
						timer = 0;
					}
				}
				impulse = 0;
				GameCanvas.playSound(17);
				break;
			case 101:
				if (state != 6 && state != 7 && state != 8) {
					GameCanvas.playSound(17);
					break;
				}
				return;
			case 102:
				if (state == 2 && timer > 20) {
					timer -= dmg;
					if (timer < 20) {
						timer = 20;
					}
				}
				GameCanvas.playSound(17);
				break;
			case 103:
				if (state == 8) {
					return;
				}
				if (state == 1) {
					setActionState(9);
				}
				if (state == 7) {
					dmg >>= 1;
				}
				GameCanvas.playSound(17);
				break;
			case 104:
				impulse = 0;
				GameCanvas.playSound(17);
				break;
			case 105:
				// Each threshold spawns its effect only on the hit that takes health from above it
				// to below it.
				if (health > 700 && health - dmg < 700) {
					spawnEffect(posX - 56320, posY - 256, posZ + 55296, 256, 0, false);
				}
				if (health > 400 && health - dmg < 400) {
					spawnEffect(posX + 56320, posY - 256, posZ + 55296, 256, 0, false);
				}
				child = new Actor(-1, 62, -1, 0);
				child.init(this, 16, 1, posX, posY, posZ);
				impulse = 0;
				GameCanvas.playSound(17);
				break;
			case 106:
				GameCanvas.playSound(17);
				break;
			default:
				break;
		}
		// Push the actor away from the attacker.
		if (knockback && impulse > 0) {
			int dx = posX - attacker.posX;
			int dy = posY - attacker.posY;
			int dist;
			int dirX;
			int dirY;
			// Distances are 8.8 fixed point. A zero distance falls back to pushing along +y.
			if ((dist = ResourceStore.sqrt((int) ((long) dx * dx >> 8) + (int) ((long) dy * dy >> 8))) <= 0) {
				dirX = 0;
				dirY = 256;
			} else {
				dirX = (int) (((long) dx << 8) / dist);
				dirY = (int) (((long) dy << 8) / dist);
			}
			// Example: impulse 256 with dirX 256 adds 7680 << 8 / 2816 = 698. With dirX 0 it adds
			// 768, and the sign is then positive.
			velX += (int) (((long) (30 * impulse) << 8) / (2560 + Math.abs(dirX))) * (dirX >= 0 ? 1 : -1);
			velY += (int) (((long) (30 * impulse) << 8) / (2560 + Math.abs(dirY))) * (dirY >= 0 ? 1 : -1);
		}
		// 0x200: health is locked; 0x80: run effect[1] once health drops to effect[0].
		if ((flags & 0x200) == 0) {
			// The script starts before health is reduced. Setting 0x200 and clearing 0x80 make it
			// fire once and lock health from then on. effect must be loaded whenever 0x80 is set.
			if ((flags & 0x80) != 0 && health - dmg <= effect[0]) {
				startScript(effect[1]);
				flags |= 0x200;
				flags &= ~0x80;
			}
			health -= dmg;
			if (health < 0) {
				health = 0;
			}
		}
	}

	// ----- RENDER: DRAW FRAME -----
	final void drawSprite(Graphics g, int index, int textId, int y) {
		// Only the low 16 bits of textId are used, so a negative id maps to 0..65535.
		drawFrame(g, index, ResourceStore.getData(textId & 0xffff), y);
	}

	private void drawFrame(Graphics g, int index, byte[] data, int y) {
		GameCanvas.lineBuffers[index].load(data, 0, data.length);
		int width = SpriteSheet.maxLineWidth;
		// The animation advances once per draw call.
		advanceFrame();
		// Frame animId is drawn left of x = 200 and frame animId + 1 to its right, meeting at the
		// centre.
		sprites[spriteIndex].drawFrame(g, animId, frameIndex, 200 - width / 2, y, 0);
		sprites[spriteIndex].drawFrame(g, animId + 1, frameIndex, 200 + width / 2, y, 0);
	}
}
