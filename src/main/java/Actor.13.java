import javax.microedition.lcdui.Graphics;

final class Actor {

    boolean active;
    int screenX;
    boolean linked;
    int posX;
    Actor target;
    int power;
    int angle;
    int posY;
    static Actor shooter;
    short delay2;
    short delay;
    int posZ;
    int screenY;
    int mode2;
    int health;
    int maxEnergy;
    int velX;
    int velY;
    int velZ;
    int prevX;
    int prevY;
    int prevZ;
    int kind;
    int state;
    int timer;
    int offset;
    static int bullet;
    int scale2Value;
    short[] params;
    int chance;
    static int aggroTimer;
    static byte[] buffer;
    short slot = -1;
    int flags;
    static SpriteSheet[] sprites;
    int scale2;

    /**
     * The static shooter is read in every mode (line 65 or line 117), so it must be set before
     * this runs. angle serves as speed per frame here, and health as the number of frames left to
     * reach the destination.
     */
    private void setup(int x, int y, int z, int destX, int destY, int destZ, Actor actor, int mode, int damage, int hitChance, boolean linked)
    {
        active = true;
        posX = x;
        posY = y;
        posZ = z;
        prevX = destX;
        prevY = destY;
        prevZ = destZ;
        switch(mode)
        {
        case 0:
            // The shift applies only to the velocity aim. prevY was already stored without it.
            destY += 512;
            // fall through

        default:
            angle = 25600;
            break;

        case 3:
        case 9:
            angle = 12800;
            if(shooter.kind == 23)
                angle *= 2;
            break;

        case 10:
            timer = 30;
            // fall through

        case 7:
            angle = 12800;
            // Mode 10 falls through to here but keeps its old offset. Only mode 7 resets it.
            if(mode == 7)
                offset = 0;
            break;

        case 11:
            angle = 102400;
            break;

        case 4:
        case 5:
            angle = 179200;
            break;

        case 8:
            angle = 12800;
            break;
        }
        // modes 3, 7, 8, 9 and 10 start at the launch point, the others get a random head start
        if((1 << mode & 0x788) == 0)
        {
            int dist = distanceTo(destX, destY, destZ);
            // lead is 75% to 100% of one frame's speed. Example: angle 25600 with a roll of 224
            // gives 22400, applied along the unit direction scaled by 256.
            int lead = (int)((long)angle * (long)MathUtil.random(192, 256) >> 8);
            posX += (int)(((long)(int)((long)lead * (long)(destX - posX) >> 8) << 8) / (long)dist);
            posY += (int)(((long)(int)((long)lead * (long)(destY - posY) >> 8) << 8) / (long)dist);
            posZ += (int)(((long)(int)((long)lead * (long)(destZ - posZ) >> 8) << 8) / (long)dist);
        }
        // Flight frames, at least 1. Example: 256000 away at speed 25600 gives 10 frames.
        // maxEnergy keeps the starting count for the arc and trail length.
        health = distanceTo(destX, destY, destZ) / angle;
        if(health <= 0)
            health = 1;
        maxEnergy = health;
        if(actor != null && actor.kind == 24)
        {
            // This assigns the parameter, which shadows the field. Line 127 copies it into the
            // field, so a kind 24 target always ends up linked, whatever the caller passed.
            linked = true;
            // Aims where the target will be after the flight, using its last per-frame move times
            // the frame count, plus 12800 on Y.
            destX += (actor.posX - actor.prevX) * health;
            destY += (actor.posY - actor.prevY) * health + 12800;
            destZ += (actor.posZ - actor.prevZ) * health;
        }
        if(mode != 3 && mode != 9)
        {
            velX = (destX - posX) / health;
            velY = (destY - posY) / health;
            velZ = (destZ - posZ) / health;
            if(shooter.kind == 23 && actor == Game.player)
                velX += shooter.velX / 2;
        } else
        {
            // Homing modes start at rest. update6 builds their velocity up under the per-frame
            // turn limits.
            velX = velZ = (velY = 0);
        }
        target = actor;
        mode2 = mode;
        power = damage;
        chance = hitChance;
        this.linked = linked;
    }

    final void update6()
    {
        if(posY < Game.cameraY)
        {
            Game.removeActor(this);
            return;
        }
        if(mode2 == 3)
        {
            if(target != null)
            {
                // Aims at the target's adjusted centre, not its raw position.
                prevX = target.posX + getLiftBias(target);
                prevY = target.posY;
                prevZ = target.posZ + getCollisionRadius(target);
            }
            // health + 1 keeps the divisor nonzero on the last frame. The velocity change is
            // clamped per frame. Example: velX 0 and stepX 5000 give velX 1280.
            int stepX = (prevX - posX) / (health + 1);
            int stepY = (prevY - posY) / (health + 1);
            int stepZ = (prevZ - posZ) / (health + 1);
            velX = stepX - velX <= 1280 ? stepX - velX >= -1280 ? stepX : velX - 1280 : velX + 1280;
            velY = stepY - velY <= 1792 ? stepY - velY >= -1792 ? stepY : velY - 1792 : velY + 1792;
            velZ = stepZ - velZ <= 1792 ? stepZ - velZ >= -1792 ? stepZ : velZ - 1792 : velZ + 1792;
        } else
        if(mode2 == 8)
        {
            if(target != null)
            {
                prevX = target.posX;
                prevY = target.posY;
                prevZ = target.posZ;
            }
            int stepX = (prevX - posX) / (health + 1);
            int stepY = (prevY - posY) / (health + 1);
            int stepZ = (prevZ - posZ) / (health + 1);
            velX = stepX - velX <= 1280 ? stepX - velX >= -1280 ? stepX : velX - 1280 : velX + 1280;
            velY = stepY - velY <= 1792 ? stepY - velY >= -1792 ? stepY : velY - 1792 : velY + 1792;
            velZ = stepZ - velZ <= 1792 ? stepZ - velZ >= -1792 ? stepZ : velZ - 1792 : velZ + 1792;
        } else
        if(mode2 == 9)
        {
            int aimX;
            int aimY;
            int aimZ;
            int moveX;
            int moveY;
            int moveZ;
            if(target != null)
            {
                aimX = target.posX;
                aimY = target.posY;
                aimZ = target.posZ;
                moveX = aimX - target.prevX;
                moveY = aimY - target.prevY;
                moveZ = aimZ - target.prevZ;
            } else
            {
                aimX = prevX;
                aimY = prevY;
                aimZ = prevZ;
                moveX = moveY = moveZ = 0;
            }
            int dist = distanceTo(aimX, aimY, aimZ);
            if(dist < 25600)
            {
                // Cleared when below the shooter, so the detonation at line 291 then skips the
                // direct hit and only explodes.
                if(posY < shooter.posY)
                    target = null;
                // Zeroing both makes the check at line 237 fire on this same call.
                timer = 0;
                health = 0;
            } else
            {
                // lead the target by its movement over the estimated flight time
                int closing = depthKey(velX - moveX, velY - moveY, velZ - moveZ);
                // Half the estimated frames to close the gap. A zero closing rate falls back to 1
                // to avoid dividing by zero.
                timer = closing == 0 ? 1 : dist / closing >> 1;
                int leadX = aimX + timer * moveX;
                int leadY = aimY + timer * moveY;
                int leadZ = aimZ + timer * moveZ;
                health = distanceTo(leadX, leadY, leadZ) / angle;
                int wantX = (leadX - posX) / health;
                int wantY = (leadY - posY) / health;
                int wantZ = (leadZ - posZ) / health;
                // X turn rate shrinks on lower difficulty: 1280, 960 at level 1, 640 at level 0. Y
                // and Z always use 1792.
                int turn = 1280;
                if(Game.difficulty == 1)
                    turn = 960;
                else
                if(Game.difficulty == 0)
                    turn = 640;
                velX = Math.abs(wantX - velX) >= turn ? wantX >= velX ? velX + turn : velX - turn : wantX;
                velY = Math.abs(wantY - velY) >= 1792 ? wantY >= velY ? velY + 1792 : velY - 1792 : wantY;
                velZ = Math.abs(wantZ - velZ) >= 1792 ? wantZ >= velZ ? velZ + 1792 : velZ - 1792 : wantZ;
            }
            if(posY < Game.cameraY)
                Game.removeActor(this);
        } else
        if(mode2 == 7 || mode2 == 10)
        {
            if(health > 0)
            {
                // The old offset is removed before the new one is added, so posZ carries the
                // straight path plus only the current arc height.
                posZ -= offset;
                // The height scales with maxEnergy, so longer flights arc higher. Example:
                // maxEnergy 10 multiplies the table value by 10 * 12800 / 20480 = 6.25. The mask
                // keeps the index within 0..2047 when it goes negative.
                offset = MathUtil.sinTable[512 - 1024 * (health - 1) / maxEnergy & 0x7ff] * maxEnergy * 12800 / 20480;
                posZ += offset;
            } else
            {
                // Once arrived, it stays fixed at the destination while timer runs. Mode 10 waits
                // 30 frames there.
                posX = prevX;
                posY = prevY;
                posZ = prevZ;
                velX = velY = velZ = 0;
            }
        }
        // Short-circuit: timer only counts down once health is used up, so timer is a delay after
        // arrival. Both are post-decrements, so a flight of health 1 detonates on the second call.
        if(health-- <= 0 && timer-- <= 0)
        {
            switch(mode2)
            {
            case 0:
                // Hit roll: chance out of 256. Kind 20 in state 17 is damaged without the
                // attachment or screen-box checks.
                if(target != null && MathUtil.random(0, 256) < chance)
                {
                    int box[] = getCollisionBox(target, 0);
                    if(target.kind != 20 || target.state != 17)
                    {
                        if(isAttached())
                        {
                            Actor other;
                            if((other = targetBox()) != null)
                                other.applyDamage(power, this);
                        } else
                        if(!linked || pointInRect(screenX, screenY, box))
                            target.applyDamage(power, this);
                    } else
                    {
                        target.applyDamage(power, this);
                    }
                }
                if(target == null)
                    (new Actor(-1, 62, -1, 0)).launchAt(null, 16, 3, posX, posY, posZ);
                else
                if(chance == 0)
                    (new Actor(-1, 62, -1, 0)).launchAt(null, 16, 3, posX, posY, posZ);
                break;

            case 1:
            case 6:
            case 11:
                new Actor(-1, 62, -1, 0);
                if(target != null && MathUtil.random(0, 256) < chance)
                {
                    int box[] = getCollisionBox(target, 0);
                    if(linked && !pointInRect(screenX, screenY, box))
                        break;
                    target.applyDamage(power, this);
                    if(Game.player.state == 4 || Game.player.state == 5)
                    {
                        int l2 = 0;
                        int l5 = 0;
                        box = getExpandedBounds(target, 8);
                        // Half the time this deals damage equal to the target's whole health.
                        if(pointInRect(screenX, screenY, box) && MathUtil.random(0, 512) < 256)
                            target.applyDamage(target.health, this);
                    }
                }
                break;

            case 3:
            case 9:
                explodeAt(posX, posY, posZ, 256, 23, true);
                if(target != null)
                    target.applyDamage(power, this);
                break;

            case 10:
                aggroTimer = 0;
                // fall through

            case 7:
                explodeAt(posX, posY, posZ, 256, 0, true);
                for(int i = 0; i < Game.actorCount; i++)
                {
                    Actor actor;
                    int dist = 0;
                    if((actor = Game.actors[i]) != null)
                        dist = distanceOffset(actor, getLiftBias(actor), 0, getCollisionRadius(actor));
                    // Full damage within 25600, then a linear falloff to zero at 38400. Example:
                    // dist 32000 gives power * 6400 / 38400, about a sixth.
                    if(actor != null && dist < 25600)
                        actor.applyDamage(power, this);
                    else
                    if(actor != null && dist < 38400)
                        actor.applyDamage((power * (38400 - dist)) / 38400, this);
                }

                break;

            case 8:
                explodeAt(posX, posY, posZ, 256, 23, true);
                for(int i = 0; i < Game.actorCount; i++)
                {
                    Actor actor;
                    // 921600 is 960 squared.
                    if((actor = Game.actors[i]) != null && distanceSq(actor) < 921600)
                        actor.applyDamage(power, this);
                }

                break;

            case 2:
            case 4:
            case 5:
            default:
                break;
            }
            // Position still advances below after removal.
            Game.removeActor(this);
        }
        posX += velX;
        posY += velY;
        posZ += velZ;
    }

    final void render4(Graphics graphics)
    {
        // This also sets screenX and screenY from the current position, which every branch draws
        // at.
        if(!projectToScreen())
            return;
        int depth = posY - Game.cameraY;
        // Skips drawing when, allowing for a fifth of the Y velocity, it would be at or behind the
        // camera plane.
        if(depth - velY / 5 <= 0)
            return;
        int focal = Game.focalLength;
        switch(mode2)
        {
        case 3:
        {
            sprites[17].drawFrame(6, scale2, scale2, screenX, screenY, flags, 0);
            // projectToScreen reads the position fields, so the trail moves them temporarily. They
            // must be restored before leaving, and no return may come between.
            int savedX = posX;
            int savedY = posY;
            int savedZ = posZ;
            // The trail grows one ghost per frame flown, up to 4, using frames 8 to 11.
            int trail = maxEnergy - health;
            if(trail > 4)
                trail = 4;
            for(int k = 0; k < trail; k++)
            {
                posX -= velX / 2;
                posY -= velY / 2;
                posZ -= velZ / 2;
                if(projectToScreen())
                    sprites[17].drawFrame(8 + k, scale2, scale2, screenX, screenY, flags, 0);
            }

            posX = savedX;
            posY = savedY;
            posZ = savedZ;
            break;
        }

        case 7:
        case 10:
            sprites[17].drawFrame(12, scale2, scale2, screenX, screenY, flags, 0);
            if(health <= 0 && timer > 10)
            {
                // Radius cycles 10..19 as timer falls from 30 to 11. Example: timer 25 gives 15.
                int radius = 10 + (30 - timer) % 10;
                graphics.setColor(0xff0000);
                graphics.drawArc(screenX - radius, screenY - radius, radius * 2, radius * 2, 0, 360);
            }
            break;

        case 8:
        {
            int savedX = posX;
            int savedY = posY;
            int savedZ = posZ;
            int trail = maxEnergy - health;
            if(trail > 4)
                trail = 4;
            // Drawn farthest first so nearer ghosts overlap. The loop ends at k 0, back on the
            // head, so screenX and screenY are correct for frame 7.
            for(int k = trail - 1; k >= 0; k--)
            {
                posX = savedX - (k * velX) / 2;
                posY = savedY - (k * velY) / 2;
                posZ = savedZ - (k * velZ) / 2;
                if(projectToScreen())
                    sprites[17].drawFrame(8 + k, scale2, scale2, screenX, screenY, flags, 0);
            }

            posX = savedX;
            posY = savedY;
            posZ = savedZ;
            sprites[17].drawFrame(7, scale2, scale2, screenX, screenY, flags, 0);
            break;
        }

        case 9:
        {
            // Drawn at four times scale with six ghosts, each one full velocity step back.
            sprites[17].drawFrame(7, scale2 << 2, scale2 << 2, screenX, screenY, 0, 0);
            int savedX = posX;
            int savedY = posY;
            int savedZ = posZ;
            for(int k = 5; k >= 0; k--)
            {
                posX -= velX;
                posY -= velY;
                posZ -= velZ;
                if(projectToScreen())
                    sprites[17].drawFrame(8, scale2 << 2, scale2 << 2, screenX, screenY, 0, 0);
            }

            posX = savedX;
            posY = savedY;
            posZ = savedZ;
            break;
        }

        case 0:
        case 1:
        case 11:
        {
            int tailX;
            int tailY;
            int tailZ;
            int halfWidth;
            int halfLength;
            if(mode2 == 0)
            {
                tailX = velX / 2;
                tailY = velY / 2;
                tailZ = velZ / 2;
                halfWidth = 256;
                halfLength = 1024;
            } else
            {
                tailX = (velX * 3) / 4;
                tailY = (velY * 3) / 4;
                tailZ = (velZ * 3) / 4;
                halfWidth = 512;
                halfLength = 2048;
            }
            int backDepth = depth + halfLength;
            int frontDepth = depth - halfLength;
            // Guards only against division by zero, not against negative depths.
            if(backDepth == 0 || frontDepth == 0)
                return;
            // head of the streak
            int x0 = ((posX - Game.cameraX) - halfWidth) * focal / backDepth + Game.centerX;
            int x1 = ((posX - Game.cameraX) + halfWidth) * focal / backDepth + Game.centerX;
            int x2 = ((posX - Game.cameraX) + halfWidth) * focal / frontDepth + Game.centerX;
            int x3 = ((posX - Game.cameraX) - halfWidth) * focal / frontDepth + Game.centerX;
            int y0 = (Game.cameraZ - posZ) * focal / backDepth + Game.centerY;
            int y1 = (Game.cameraZ - posZ) * focal / backDepth + Game.centerY;
            int y3 = (Game.cameraZ - posZ) * focal / frontDepth + Game.centerY;
            if(mode2 == 0)
                sprites[17].drawQuad(3, x0, y0, x1, y1, x2, x3, y3, 0, 0);
            else
                sprites[17].drawQuad(0, x0, y0, x1, y1, x2, x3, y3, 0, 0);
            // tail of the streak
            int tailDepth;
            if((tailDepth = depth - tailY) == 0)
                return;
            int x4 = ((posX - Game.cameraX) - halfWidth) * focal / depth + Game.centerX;
            int x5 = ((posX - Game.cameraX) + halfWidth) * focal / depth + Game.centerX;
            int x6 = (((posX - tailX) - Game.cameraX) + halfWidth) * focal / tailDepth + Game.centerX;
            int x7 = (((posX - tailX) - Game.cameraX) - halfWidth) * focal / tailDepth + Game.centerX;
            int y4 = (Game.cameraZ - posZ) * focal / depth + Game.centerY;
            int y5 = (Game.cameraZ - posZ) * focal / depth + Game.centerY;
            int y6 = ((Game.cameraZ + tailZ) - posZ) * focal / tailDepth + Game.centerY;
            int y7 = ((Game.cameraZ + tailZ) - posZ) * focal / tailDepth + Game.centerY;
            if(mode2 == 0)
                if(tailY >= 0)
                    sprites[17].drawQuad(4, x4, y4, x5, y5, x6, x7, y7, 0, 0);
                else
                    sprites[17].drawQuad(5, x7, y7, x6, y6, x5, x4, y4, 0, 0);
            else
            if(tailY >= 0)
                sprites[17].drawQuad(1, x4, y4, x5, y5, x6, x7, y7, 0, 0);
            else
                sprites[17].drawQuad(2, x7, y7, x6, y6, x5, x4, y4, 0, 0);
            break;
        }

        case 6:
        {
            int tailX = velX / 4;
            int tailY = velY / 4;
            int tailZ = velZ / 4;
            int backDepth = depth + 2048;
            int frontDepth = depth - 2048;
            if(backDepth == 0 || frontDepth == 0)
                return;
            int x0 = ((posX - Game.cameraX) - 512) * focal / backDepth + Game.centerX;
            int x1 = ((posX - Game.cameraX) + 512) * focal / backDepth + Game.centerX;
            int x2 = ((posX - Game.cameraX) + 512) * focal / frontDepth + Game.centerX;
            int x3 = ((posX - Game.cameraX) - 512) * focal / frontDepth + Game.centerX;
            int y0 = (Game.cameraZ - posZ) * focal / backDepth + Game.centerY;
            int y1 = (Game.cameraZ - posZ) * focal / backDepth + Game.centerY;
            int y3 = (Game.cameraZ - posZ) * focal / frontDepth + Game.centerY;
            sprites[17].drawQuad(0, x0, y0, x1, y1, x2, x3, y3, 0, 0);
            int tailDepth;
            if((tailDepth = depth - tailY) == 0)
                return;
            int x4 = ((posX - Game.cameraX) - 512) * focal / depth + Game.centerX;
            int x5 = ((posX - Game.cameraX) + 512) * focal / depth + Game.centerX;
            int x6 = (((posX - tailX) - Game.cameraX) + 512) * focal / tailDepth + Game.centerX;
            int x7 = (((posX - tailX) - Game.cameraX) - 512) * focal / tailDepth + Game.centerX;
            int y4 = (Game.cameraZ - posZ) * focal / depth + Game.centerY;
            int y5 = (Game.cameraZ - posZ) * focal / depth + Game.centerY;
            int y6 = ((Game.cameraZ + tailZ) - posZ) * focal / tailDepth + Game.centerY;
            int y7 = ((Game.cameraZ + tailZ) - posZ) * focal / tailDepth + Game.centerY;
            if(tailY >= 0)
                sprites[17].drawQuad(1, x4, y4, x5, y5, x6, x7, y7, 0, 0);
            else
                sprites[17].drawQuad(2, x7, y7, x6, y6, x5, x4, y4, 0, 0);
            // second streak, half a step ahead
            int midX = posX + velX / 2;
            int midY = posY + velY / 2;
            int midZ = posZ + velZ / 2;
            int midBack = (midY - Game.cameraY) + 2048;
            int midFront = (midY - Game.cameraY) - 2048;
            if(midBack == 0 || midFront == 0)
                return;
            int x8 = ((midX - Game.cameraX) - 512) * focal / midBack + Game.centerX;
            int x9 = ((midX - Game.cameraX) + 512) * focal / midBack + Game.centerX;
            int x10 = ((midX - Game.cameraX) + 512) * focal / midFront + Game.centerX;
            int x11 = ((midX - Game.cameraX) - 512) * focal / midFront + Game.centerX;
            int y8 = (Game.cameraZ - midZ) * focal / midBack + Game.centerY;
            int y9 = (Game.cameraZ - midZ) * focal / midBack + Game.centerY;
            int y11 = (Game.cameraZ - midZ) * focal / midFront + Game.centerY;
            sprites[17].drawQuad(0, x8, y8, x9, y9, x10, x11, y11, 0, 0);
            int midTailDepth;
            if((midTailDepth = midY - tailY) == 0)
                return;
            int x12 = ((midX - Game.cameraX) - 512) * focal / midY + Game.centerX;
            int x13 = ((midX - Game.cameraX) + 512) * focal / midY + Game.centerX;
            int x14 = (((midX - tailX) - Game.cameraX) + 512) * focal / midTailDepth + Game.centerX;
            int x15 = (((midX - tailX) - Game.cameraX) - 512) * focal / midTailDepth + Game.centerX;
            int y12 = (Game.cameraZ - midZ) * focal / midY + Game.centerY;
            int y13 = (Game.cameraZ - midZ) * focal / midY + Game.centerY;
            int y14 = ((Game.cameraZ + tailZ) - midZ) * focal / midTailDepth + Game.centerY;
            int y15 = ((Game.cameraZ + tailZ) - midZ) * focal / midTailDepth + Game.centerY;
            if(tailY >= 0)
                sprites[17].drawQuad(1, x12, y12, x13, y13, x14, x15, y15, 0, 0);
            else
                sprites[17].drawQuad(2, x15, y15, x14, y14, x13, x12, y12, 0, 0);
            break;
        }

        case 4:
        case 5:
        {
            int tailX = velX / 10;
            int tailY = velY / 10;
            int tailZ = velZ / 10;
            // The line runs from the head back a tenth of a velocity step. Mode 4 and mode 5
            // differ only in colour.
            int endX = focal * (posX - tailX - Game.cameraX) / (posY - tailY - Game.cameraY) + Game.centerX;
            int endY = focal * (Game.cameraZ - posZ + tailZ) / (posY - tailY - Game.cameraY) + Game.centerY;
            graphics.setColor(mode2 == 4 ? 0xfe3827 : 0xff6647);
            graphics.drawLine(screenX, screenY, endX, endY);
            break;
        }

        case 2:
        default:
            // Mode 2 draws nothing.
            return;
        }
    }
}
