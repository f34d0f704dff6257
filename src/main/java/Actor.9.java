import javax.microedition.lcdui.Graphics;

final class Actor {
    // draw and state flags
    int flags;

    // sprite sheets indexed by spriteIndex
    static SpriteSheet[] sprites;

    // sprite sheet index; -1 = none
    short spriteIndex = -1;

    // current animation id / frame / frame-timer
    short animId;
    short frameIndex3;
    short delay;

    short targetIndex2 = -1;

    short group;

    short anim2;

    // palette index used when drawing the sprite
    byte direction2;

    // world position
    int posX, posY, posZ;

    int offsetX, offsetY;

    int direction3;

    // movement speeds, damped every update
    int velX, velY;

    // aim point used when a target actor is set
    int anchorX, anchorY, anchorZ;

    // projected screen position
    int screenX, screenY;

    // draw scale
    int scale2;

    // result of the last clip test in drawSprite
    boolean visible;

    // state used while mode is negative
    int state;

    // current action; negative when the actor runs on state instead
    int mode;

    // facing/direction index (8 compass directions)
    int direction;

    // side relative to leadActor (0 or 1)
    int facing;

    // index into itemFlags
    int hitIndex;

    // lifetime / countdown timers
    int timer;

    // target actor, or null
    Actor target;

    // index into the target point tables; negative = none
    int targetIndex;

    // hit points
    int health;

    Actor child;

    static Actor leadActor;

    static short unitNearTarget;

    static byte[] animTable;

    // target point coordinates, indexed by targetIndex
    static int[] targetXs;
    static int[] targetYs;
    static int[] targetZs;

    static short[] unitFlags;

    static boolean paused2;

    // per-item state flags indexed by hitIndex
    static short[] itemFlags = new short[400];
    static short[][][] mapLayers;

    int lifeTimer;

    // runs the action logic while mode >= 0, else the state logic
    final void update5() {
        updateTarget();
        // The child is detached when advance() returns true, so drawSprite stops drawing its
        // marker.
        if (this.child != null && this.child.advance()) {
            this.child = null;
        }
        if (this.mode >= 0) {
            if (this.mode != 9) {
                // The death check is skipped while already in action 9 and for actors with flag
                // 512.
                if (this.health <= 0 && (this.flags & 512) == 0) {
                    this.setAction2(9);
                }
            }
            switch (this.mode) {
                case 0: {
                    // Waits while there is no free target and a non-negative timer is still
                    // counting down. The timer is decremented only on that path, so a negative
                    // timer never blocks. Once past the wait, the action changes only if
                    // advanceScript() returns true.
                    if (!this.hasFreeTarget() && this.timer >= 0 && --this.timer > 0 || !this.advanceScript()) break;
                    if (this.findTarget2() >= 0) {
                        this.setAction2(6);
                        break;
                    }
                    this.setAction2(4);
                    break;
                }
                case 1: {
                    if (this.isSequenceEnd()) {
                        // Clearing bit 65536 (mask 0xFFFEFFFF) returns the actor to the normal
                        // sequence set. Setting it selects the alternate sequences (37 to 44, 52
                        // to 55).
                        this.flags &= 0xFFFEFFFF;
                        if (this.advanceScript()) {
                            if (this.findTarget2() >= 0) {
                                this.setAction2(6);
                                break;
                            }
                            this.setAction2(0);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.isSequenceEnd()) {
                        this.flags |= 65536;
                        if (this.advanceScript()) {
                            if (this.findTarget2() >= 0) {
                                this.setAction2(6);
                                break;
                            }
                            this.setAction2(0);
                        }
                    }
                    break;
                }
                case 3: {
                    // moveAlongPath returns true while still moving, and the walk sequence follows
                    // direction. In the alternate set only two sequences exist, split by the
                    // direction half.
                    if (this.moveAlongPath(2560, 8)) {
                        if ((this.flags & 65536) == 0) {
                            this.setSequence(16 + this.direction);
                            break;
                        }
                        switch (this.direction) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 7: {
                                this.setSequence(44);
                                break;
                            }
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: {
                                this.setSequence(43);
                                break;
                            }
                        }
                        break;
                    }
                    if (this.advanceScript()) {
                        if (this.findTarget2() >= 0) {
                            this.setAction2(6);
                            break;
                        }
                        this.setAction2(0);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.moveAlongPath(3840, 8)) {
                        if ((this.flags & 65536) == 0) {
                            this.setSequence(8 + this.direction);
                            break;
                        }
                        switch (this.direction) {
                            case 0: 
                            case 7: {
                                this.setSequence(53);
                                break;
                            }
                            case 1: 
                            case 2: {
                                this.setSequence(55);
                                break;
                            }
                            case 3: {
                                this.setSequence(54);
                                break;
                            }
                            case 4: 
                            case 5: 
                            case 6: {
                                this.setSequence(52);
                                break;
                            }
                        }
                        break;
                    }
                    if (this.advanceScript()) {
                        if (this.findTarget2() >= 0) {
                            this.setAction2(6);
                            break;
                        }
                        this.setAction2(0);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.isSequenceEnd()) {
                        if (this.animId == 45) {
                            this.setSequence(46);
                        } else {
                            this.flags &= 0xFFFEFFFF;
                            if (this.advanceScript()) {
                                this.setAction2(4);
                            }
                        }
                    }
                    if (this.animId != 46) break;
                    // Sequence 46 moves the actor 3840 along Y on every update it plays.
                    this.posY += 3840;
                    break;
                }
                case 6: {
                    switch (this.state) {
                        case 0: {
                            this.setSequence((this.flags & 65536) == 0 ? 2 : 38);
                            if (!this.isSequenceEnd()) break;
                            // About 80 in 100 sequence ends go to firing. The rest switch stance:
                            // state 2 from the normal set, state 1 from the alternate set.
                            if (ResourceStore.randomInt(0, 100) < 80) {
                                this.state = 4;
                                break;
                            }
                            this.state = (this.flags & 65536) == 0 ? 2 : 1;
                            break;
                        }
                        case 1: {
                            this.setSequence(39);
                            if (!this.isSequenceEnd()) break;
                            this.flags &= 0xFFFEFFFF;
                            this.state = 4;
                            break;
                        }
                        case 2: {
                            this.setSequence(37);
                            if (!this.isSequenceEnd()) break;
                            this.flags |= 65536;
                            if (ResourceStore.randomInt(0, 100) < 50) {
                                this.state = 4;
                                break;
                            }
                            this.state = 0;
                            break;
                        }
                        case 4: {
                            // Picks the side or middle firing sequence from the target's
                            // direction. The side sequence wins when the horizontal distance times
                            // 6 exceeds targetY - posY. With dx = 1000 and dy = 5000, 6000 > 5000,
                            // so the side sequence is used.
                            if (targetXs[targetIndex] > this.posX) {
                                if ((targetXs[targetIndex] - this.posX) * 6 > targetYs[targetIndex] - this.posY) {
                                    this.setSequence((this.flags & 65536) == 0 ? 25 : 42);
                                } else {
                                    this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                                }
                            } else if ((this.posX - targetXs[targetIndex]) * 6 > targetYs[targetIndex] - this.posY) {
                                this.setSequence((this.flags & 65536) == 0 ? 27 : 41);
                            } else {
                                this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                            }
                            // Fires once per loop of the firing sequence, on its first frame with
                            // no delay left. The start point is offset per sequence, and the aim
                            // point is jittered by up to 1280 in X and Z but keeps the exact Y.
                            if (this.frameIndex3 == 0 && this.delay == 0) {
                                int n = this.posX;
                                int n2 = this.posY;
                                int n3 = this.posZ;
                                switch (this.animId) {
                                    case 25: {
                                        n += 7680;
                                        n3 += 20736;
                                        break;
                                    }
                                    case 26: {
                                        n += 2560;
                                        n3 += 21504;
                                        break;
                                    }
                                    case 27: {
                                        n -= 4352;
                                        n3 += 21504;
                                        break;
                                    }
                                    case 40: {
                                        n += 2048;
                                        n3 += 17152;
                                        break;
                                    }
                                    case 41: {
                                        n -= 2304;
                                        n3 += 17152;
                                        break;
                                    }
                                    case 42: {
                                        n += 6400;
                                        n3 += 17152;
                                    }
                                }
                                createActor(n, n2, n3, targetXs[targetIndex] + ResourceStore.randomInt(-1280, 1280), targetYs[targetIndex], targetZs[targetIndex] + ResourceStore.randomInt(-1280, 1280), null, 1, 0, 0, false);
                                if (this.isOnScreen()) {
                                    Game.playSound(12);
                                }
                            }
                            // After a firing loop there is about a 20 in 100 chance to stop. From
                            // the normal set this always goes to state 2. From the alternate set,
                            // about 70 in 100 go to state 0 and the rest to state 1.
                            if (this.isSequenceEnd() && ResourceStore.randomInt(0, 100) < 20) {
                                int n = ResourceStore.randomInt(0, 100);
                                if ((this.flags & 65536) == 0) {
                                    this.state = 2;
                                    break;
                                }
                                this.state = n < 70 ? 0 : 1;
                            }
                        }
                    }
                    // Leaves for action 4 when the countdown runs out while hasFreeTarget() holds,
                    // or when bit 1 of unitFlags for the target is set. The timer is only
                    // decremented while hasFreeTarget() is true, and nothing changes unless
                    // advanceScript() returns true. Modes 6 and 7 index the target tables with
                    // targetIndex directly, so it must be a valid index here.
                    if ((this.hasFreeTarget() && --this.timer <= 0 || (unitFlags[targetIndex] & 1) != 0) && this.advanceScript()) {
                        this.setAction2(4);
                    }
                    break;
                }
                case 7: {
                    switch (this.state) {
                        case 0: {
                            this.setSequence((this.flags & 65536) == 0 ? 2 : 38);
                            if (!this.isSequenceEnd() || ResourceStore.randomInt(0, 100) >= 50) break;
                            this.state = 4;
                            break;
                        }
                        case 4: {
                            if (targetXs[targetIndex] > this.posX) {
                                if ((targetXs[targetIndex] - this.posX) * 6 > targetYs[targetIndex] - this.posY) {
                                    this.setSequence((this.flags & 65536) == 0 ? 25 : 42);
                                } else {
                                    this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                                }
                            } else if ((this.posX - targetXs[targetIndex]) * 6 > targetYs[targetIndex] - this.posY) {
                                this.setSequence((this.flags & 65536) == 0 ? 27 : 41);
                            } else {
                                this.setSequence((this.flags & 65536) == 0 ? 26 : 40);
                            }
                            if (this.frameIndex3 == 0 && this.delay == 0) {
                                int n = this.posX;
                                int n2 = this.posY;
                                int n3 = this.posZ;
                                switch (this.animId) {
                                    case 25: {
                                        n += 7680;
                                        n3 += 20736;
                                        break;
                                    }
                                    case 26: {
                                        n += 2560;
                                        n3 += 21504;
                                        break;
                                    }
                                    case 27: {
                                        n -= 4352;
                                        n3 += 21504;
                                        break;
                                    }
                                    case 40: {
                                        n += 2048;
                                        n3 += 17152;
                                        break;
                                    }
                                    case 41: {
                                        n -= 2304;
                                        n3 += 17152;
                                        break;
                                    }
                                    case 42: {
                                        n += 6400;
                                        n3 += 17152;
                                    }
                                }
                                createActor(n, n2, n3, targetXs[targetIndex] + ResourceStore.randomInt(-1280, 1280), targetYs[targetIndex], targetZs[targetIndex] + ResourceStore.randomInt(-1280, 1280), null, 1, 0, 0, false);
                                if (this.isOnScreen()) {
                                    Game.playSound(12);
                                }
                            }
                            if (this.isSequenceEnd() && ResourceStore.randomInt(0, 100) < 20) {
                                this.state = 0;
                            }
                        }
                    }
                    if ((this.hasFreeTarget() && --this.timer <= 0 || (unitFlags[targetIndex] & 1) != 0) && this.advanceScript()) {
                        this.setAction2(4);
                    }
                    break;
                }
                case 8: {
                    if (!this.isSequenceEnd()) break;
                    if (--this.timer > 0) {
                        this.setSequence(32);
                        break;
                    }
                    if (this.advanceScript()) {
                        this.setAction2(0);
                        break;
                    }
                    break;
                }
                case 9: {
                    // After the sequence ends, a positive timer counts down once per update. The
                    // actor is removed on the update that takes it from 1 to 0, and only if
                    // advanceScript() returns true. A timer of 0 or less on entry never removes
                    // it.
                    if (this.timer <= 0 || !this.isSequenceEnd() || --this.timer != 0 || !this.advanceScript()) break;
                    Game.removeActor(this);
                }
            }
            // A negative lifeTimer with flag 32 set hands the actor over to the state logic from
            // the next update on.
            if (this.lifeTimer < 0) {
                if ((this.flags & 32) != 0) {
                    this.mode = -1;
                }
            }
        } else {
            // State 5 is the removal countdown, so target search and the health check are skipped
            // there.
            if (this.state != 5) {
                this.acquireTarget();
                if (this.health <= 0 && (this.flags & 512) == 0) {
                    this.setMode2(5);
                }
            }
            switch (this.state) {
                case 0: {
                    if (this.target == null && this.targetIndex < 0) {
                        if (this.timer <= 0) {
                            this.setMode2(3);
                        }
                    } else {
                        this.setMode2(4);
                    }
                    if (this.timer < 0) break;
                    --this.timer;
                    break;
                }
                case 3: {
                    if (this.moveAlongPath(3840, 8)) {
                        this.setSequence(8 + this.direction);
                        break;
                    }
                    this.setMode2(0);
                    break;
                }
                case 4: {
                    if (this.target == null && this.targetIndex < 0) {
                        this.setMode2(0);
                        break;
                    }
                    // A burst lasts while timer is below 7, and each shot adds one to timer. The
                    // first two shots pass 0 as the last argument and later shots pass 256. After
                    // the burst, timer keeps counting from 7 and is reset to 0 once it passes 15.
                    // That gives about ten idle updates before the next burst.
                    if (this.timer < 7) {
                        if (this.frameIndex3 == 0 && this.delay == 0) {
                            int n = this.posX;
                            int n2 = this.posY;
                            int n3 = this.posZ;
                            // With a target actor, the aim point comes from the anchor plus jitter
                            // and the actor-specific biases. Without one, it comes from the target
                            // point tables.
                            int n4 = this.target != null ? this.anchorX + ResourceStore.randomInt(-1280, 1280) + this.getLiftBias(this.target) : targetXs[targetIndex] + ResourceStore.randomInt(-1280, 1280);
                            int n5 = this.target != null ? this.anchorY : targetYs[targetIndex];
                            int n6 = this.target != null ? this.anchorZ + ResourceStore.randomInt(-1280, 1280) + getDepthBias(this.target) : targetZs[targetIndex] + ResourceStore.randomInt(-1280, 1280);
                            // The heading is set from the aim point before the sequence is chosen,
                            // so the sequence and the start offset both follow the new direction.
                            this.setHeading(n4 - this.posX, n5 - this.posY, 8);
                            this.setSequence(24 + this.direction);
                            switch (this.direction) {
                                case 0: 
                                case 7: {
                                    n += 9472;
                                    n3 += 14848;
                                    break;
                                }
                                case 1: {
                                    n += 7680;
                                    n3 += 20736;
                                    break;
                                }
                                case 2: {
                                    n += 2560;
                                    n3 += 21504;
                                    break;
                                }
                                case 3: {
                                    n -= 4352;
                                    n3 += 21504;
                                    break;
                                }
                                case 4: 
                                case 5: 
                                case 6: {
                                    n -= 11520;
                                    n3 += 15872;
                                }
                            }
                            createActor(n, n2, n3, n4, n5, n6, this.target, 0, 20, this.timer < 2 ? 0 : 256, false);
                            if (this.isOnScreen()) {
                                Game.playSound(12);
                            }
                            ++this.timer;
                        }
                        break;
                    }
                    this.setSequence(0 + this.direction);
                    if (this.timer > 15) {
                        this.timer = 0;
                        break;
                    }
                    ++this.timer;
                    break;
                }
                case 5: {
                    // Removal needs a positive timer, so a timer of 0 set when entering state 5
                    // leaves the actor in place.
                    if (this.timer <= 0 || !this.isSequenceEnd() || --this.timer != 0) break;
                    Game.removeActor(this);
                    break;
                }
                case 6: {
                    int n;
                    switch (this.animId) {
                        case 16: 
                        case 20: {
                            // Walks to a point 15104 to the right (facing 1) or left (facing 0) of
                            // leadActor. On arrival it switches to sequence 69 or 70.
                            if (this.moveStraight(leadActor.posX + (this.facing == 1 ? 15104 : -15104), leadActor.posY, leadActor.posZ, 2560, 8)) break;
                            this.setSequence(69 + this.facing);
                            break;
                        }
                        case 65: 
                        case 66: {
                            if (!this.isSequenceEnd()) break;
                            this.direction = this.facing == 0 ? 0 : 4;
                            this.setMode2(0);
                            break;
                        }
                        case 69: 
                        case 70: {
                            // While in 69/70 the actor is pinned to that side point every update.
                            // If leadActor.timer drops to 0 or below, it plays 65/66 and then
                            // returns to state 0 facing direction 0 or 4. At 256 or above it dies
                            // with sequence 67/68. Values in between keep it held.
                            this.posX = leadActor.posX + (this.facing == 1 ? 15104 : -15104);
                            this.posY = leadActor.posY;
                            this.posZ = leadActor.posZ;
                            n = leadActor.timer;
                            if (leadActor.timer <= 0) {
                                this.setSequence(65 + this.facing);
                                break;
                            }
                            if (n < 256) break;
                            this.health = 0;
                            this.setMode2(5);
                            this.setSequence(67 + this.facing);
                        }
                    }
                }
            }
        }
        // Removes a quarter of each speed per update (64/256), so 400 becomes 300, then 225. The
        // product is taken in long so large speeds cannot overflow int before the shift.
        this.velX -= (int)(((long)this.velX * 64L) >> 8);
        this.velY -= (int)(((long)this.velY * 64L) >> 8);
        if (this.velX < 4) {
            this.velX = 0;
        }
        if (this.velY < 4) {
            this.velY = 0;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        // Recomputed after the position update so the clip box matches this update's position.
        this.computeClipBox();
    }

    // draws the actor's current sprite frame at its projected screen position, then
    // drawMarker() on any attached child. Skipped (visible=false) if the
    // clip test projectToScreenLimited fails.
    final void drawSprite(Graphics g) {
        this.visible = this.projectToScreenLimited(Game.clipLimit);
        if (this.visible) {
            // The sprite sheets are static and shared by every actor, so the palette index is set
            // just for this draw and put back to 0 after it. Otherwise the next actor drawn from
            // the same sheet would inherit this palette.
            Actor.sprites[this.spriteIndex].paletteIndex = this.direction2;
            Actor.sprites[this.spriteIndex].drawLayerScaled(this.animId, this.frameIndex3, this.scale2, this.scale2, this.screenX, this.screenY, this.flags, 0);
            Actor.sprites[this.spriteIndex].paletteIndex = 0;
            if (this.child != null) {
                this.child.drawMarker();
            }
        }
    }

    /**
     * Enters a state and starts its sequence, which is offset by direction. States 1 and 6 have no
     * case here and keep the current sequence.
     */
    private void setPhase2(int newState) {
        int seq = -1;
        switch (newState) {
            case 0: {
                seq = 0 + this.direction;
                this.timer = ResourceStore.randomInt(10, 20);
                break;
            }
            case 2: {
                seq = 16 + this.direction;
                break;
            }
            case 3: {
                // Chooses at random between sequence 20+direction and 24+direction.
                seq = 20 + this.direction + (ResourceStore.randomInt(0, 2) == 0 ? 0 : 4);
                this.timer = 0;
                break;
            }
            case 4: {
                seq = 32 + this.direction;
                break;
            }
            case 5: {
                seq = 36 + this.direction;
                // Bits 2 and 8 are added to this actor's itemFlags entry, leaving the other bits
                // intact.
                Actor.itemFlags[this.hitIndex] = (short)(Actor.itemFlags[this.hitIndex] | 2 | 8);
                // A timer of 0 (flag 8192) keeps the actor from being removed in state 5. When
                // leadActor.kind is 23, the timer is forced to 2 whatever the flag says.
                this.timer = (this.flags & 8192) != 0 ? 0 : 30;
                if (leadActor.kind == 23) {
                    this.timer = 2;
                }
                // The kill is counted in stats[0] only while scoring is enabled.
                if (!Game.scoringDisabled) {
                    Game.stats[0]++;
                    break;
                }
                break;
            }
            case 7: {
                seq = 40 + this.direction;
                this.flags |= 64;
                this.timer = 0;
                break;
            }
            case 8: {
                // Uses one fixed sequence and forces direction 3, whatever the previous direction
                // was.
                seq = 44;
                this.direction = 3;
            }
        }
        if (seq >= 0) {
            this.setSequence(seq);
        }
        this.state = newState;
    }
}
