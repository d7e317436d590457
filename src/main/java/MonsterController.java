/**
 * Runs each monster sprite per tick: updateMonsters counts down attack cooldowns and steps living
 * sprites, and for dead ones advances a wake timer that revives them while screenMode is 300.
 * updateMonster picks a heading, toward the hero once updateChase sets chasing or at random
 * otherwise. It then moves one step inside the sprite's bounds and publishes the position through
 * eventStates.setStats. It ends with tryAttack, which on a collision builds a random encounter
 * that is either resolved at once in forceTarget mode or started as a battle transition.
 */
public class MonsterController {

	ArchiveScreen game = null;

	public MonsterController(ArchiveScreen game) {
		this.game = game;
	}

	public void updateMonsters() {
		for (int i = 0; i < game.monsters.length; i++) {
			if (game.monsters[i].alive) {
				if (game.monsters[i].attackCooldown != 0)
					game.monsters[i].attackCooldown--;
				// The step runs only while the actor's eventStates.alive entry is false; the
				// sprite's own alive flag is a separate switch.
				if (!game.eventStates.alive[game.monsters[i].actorId])
					updateMonster(game.monsters[i], i);
			} else {
				if (game.screenMode != 300)
					continue;
				if (game.monsters[i].awake != 0) {
					// With wakeTimer at 0 and wakeLimit 250, the checks see 100, 200, then 300, so
					// revival comes on the third pass.
					game.monsters[i].wakeTimer += 100L;
					if (game.monsters[i].wakeTimer > game.monsters[i].wakeLimit) {
						// The cooldown of 5 reaches 0 on the fifth living tick, which is the first
						// tick on which tryAttack can fire.
						game.monsters[i].alive = true;
						game.monsters[i].chasing = false;
						game.monsters[i].attackCooldown = 5;
						game.eventStates.alive[game.monsters[i].actorId] = false;
						game.battleRenderer.updateEvent(
								0,
								0,
								game.cameraY,
								game.monsters[i].actorId,
								2,
								game.timeout,
								(byte) 0,
								true);
					}
				}
			}
		}
	}

	/**
	 * Acts only while the sprite box overlaps the view, tested strictly against cameraX and
	 * cameraY2. Heading 1 decreases y, 2 increases y, 3 decreases x and 4 increases x; 0, as set
	 * for type 1, leaves the sprite still.
	 */
	public void updateMonster(Sprite sprite, int index) {
		short width = game.battleData.getSpriteWidth(game.timeout);
		short height = game.battleData.getSpriteHeight(game.timeout);
		int dirX;
		int dirY;
		if (sprite.x > game.cameraX - width
				&& sprite.x < game.cameraX + game.screenWidth
				&& sprite.y > game.cameraY2 - height
				&& sprite.y < game.cameraY2 + game.screenHeight) {
			if (sprite.type == 1) {
				sprite.dir = 0;
			} else {
				updateChase(sprite);
				if (sprite.chasing) {
					dirX = 0;
					dirY = 0;
					short heroIndex = game.eventStates.extra[0];
					int heroX = game.eventStates.atkValues[heroIndex]
							+ (game.eventStates.resolveValue(game, heroIndex) >> 1);
					int heroY = game.eventStates.defValues[heroIndex]
							+ (game.eventStates.resolveOther(game, heroIndex) >> 1);
					if (sprite.x > heroX)
						dirX = 3;
					else if (sprite.x < heroX)
						dirX = 4;
					if (sprite.y > heroY)
						dirY = 1;
					else if (sprite.y < heroY)
						dirY = 2;
					// Horizontal wins while the gap exceeds step and that way was not just
					// blocked, and step is trimmed so the sprite cannot pass the hero. With step
					// 2, x 10 and heroX 13, the gap of 3 gives heading 4; from x 12 the gap of 1
					// falls to the vertical branch.
					if (Math.abs(sprite.x - heroX) > sprite.step && dirX != sprite.blocked) {
						sprite.dir = (short) dirX;
						sprite.step = (short) Math.min(sprite.step, Math.abs(sprite.x - heroX));
					} else if (dirY != sprite.blocked) {
						sprite.dir = (short) dirY;
						sprite.step = (short) Math.min(sprite.step, Math.abs(sprite.y - heroY));
					}
					sprite.blocked = 0;
				} else if (sprite.wander) {
					// A heading equal to the last blocked one rotates to the next code, with 4
					// wrapping to 1.
					sprite.dir = (short) game.randomBetween(0, 4);
					if (sprite.dir == sprite.blocked) {
						sprite.dir++;
						if (sprite.dir > 4)
							sprite.dir = 1;
					}
					sprite.waitTicks = (short) game.randomBetween(1, 6);
					sprite.wander = false;
				}
			}
			short minX = sprite.bounds[0];
			short minY = sprite.bounds[1];
			// Span is the bounds size minus the sprite size, so the whole sprite stays inside:
			// bounds width 100 and sprite width 16 allow x from minX to minX+84.
			short spanX = (short) (sprite.bounds[2] - width);
			short spanY = (short) (sprite.bounds[3] - height);
			switch (sprite.dir) {
			case 1:
				// On a free move the sprite steps, is clamped and reports its position, and
				// reaching an edge also ends any chase. A refused move is stored in blocked so the
				// next choice avoids it.
				if (!game.isBlocked(sprite.actorId, 0, -sprite.step, 0)) {
					sprite.y -= sprite.step;
					if (sprite.y < minY) {
						sprite.chasing = false;
						sprite.y = minY;
						sprite.waitTicks = 0;
					}
					game.eventStates.setStats(
							sprite.actorId,
							sprite.x,
							sprite.y,
							sprite.index);
				} else {
					sprite.blocked = 1;
				}
				break;
			case 2:
				if (!game.isBlocked(sprite.actorId, 0, sprite.step, 0)) {
					sprite.y += sprite.step;
					if (sprite.y > minY + spanY) {
						sprite.chasing = false;
						sprite.y = (short) (minY + spanY);
						sprite.waitTicks = 0;
					}
					game.eventStates.setStats(
							sprite.actorId,
							sprite.x,
							sprite.y,
							sprite.index);
				} else {
					sprite.blocked = 2;
				}
				break;
			case 3:
				if (!game.isBlocked(sprite.actorId, -sprite.step, 0, 0)) {
					sprite.x -= sprite.step;
					if (sprite.x < minX) {
						sprite.chasing = false;
						sprite.x = minX;
						sprite.waitTicks = 0;
					}
					game.eventStates.setStats(
							sprite.actorId,
							sprite.x,
							sprite.y,
							sprite.index);
				} else {
					sprite.blocked = 3;
				}
				break;
			case 4:
				if (!game.isBlocked(sprite.actorId, sprite.step, 0, 0)) {
					sprite.x += sprite.step;
					if (sprite.x > minX + spanX) {
						sprite.chasing = false;
						sprite.x = (short) (minX + spanX);
						sprite.waitTicks = 0;
					}
					game.eventStates.setStats(
							sprite.actorId,
							sprite.x,
							sprite.y,
							sprite.index);
				} else {
					sprite.blocked = 4;
				}
				break;
			}
			// Without a chase, waitTicks counts down once per tick; when it is spent, wander makes
			// the next tick pick a new heading.
			if (!sprite.chasing)
				if (sprite.waitTicks <= 0) {
					sprite.wander = true;
					sprite.waitTicks = 0;
				} else {
					sprite.blocked = 0;
					sprite.waitTicks--;
				}
			if (tryAttack(sprite, 0, 0, 0, index, 0)) {
				return;
			}
		}
	}

	/**
	 * Sets chasing and the target by testing the hero point against the range rectangle and the
	 * sprite centre against the bounds rectangle, with strict edges. It does nothing under
	 * forceTarget, or unless newlineCodeB is 401 and tier is at least 3.
	 */
	public void updateChase(Sprite sprite) {
		if (game.forceTarget)
			return;
		if (game.newlineCodeB != 401 || game.tier < 3)
			return;
		short width = game.battleData.getSpriteWidth(game.timeout);
		short height = game.battleData.getSpriteHeight(game.timeout);
		short rangeX = sprite.range[0];
		short rangeY = sprite.range[1];
		short rangeW = sprite.range[2];
		short rangeH = sprite.range[3];
		short boundsX = sprite.bounds[0];
		short boundsY = sprite.bounds[1];
		short boundsW = sprite.bounds[2];
		short boundsH = sprite.bounds[3];
		short heroIndex = game.eventStates.extra[0];
		int heroX = game.eventStates.atkValues[heroIndex]
				+ (game.eventStates.resolveValue(game, heroIndex) >> 1);
		int heroY = game.eventStates.defValues[heroIndex]
				+ (game.eventStates.resolveOther(game, heroIndex) >> 1);
		int spriteCenterX = sprite.x + (width >> 1);
		int spriteCenterY = sprite.y + (height >> 1);
		if (heroX > rangeX && heroX < rangeX + rangeW
				&& heroY > rangeY && heroY < rangeY + rangeH) {
			if (sprite.chasing) {
				sprite.step = 2;
				sprite.targetX = (short) heroX;
				sprite.targetY = (short) heroY;
			} else if (game.rollPercent(sprite.cellId)) {
				sprite.chasing = true;
				sprite.step = 2;
				sprite.targetX = (short) heroX;
				sprite.targetY = (short) heroY;
			}
		} else {
			// Out of range, an idle sprite centred in its bounds stays idle; any other sprite is
			// set chasing its home point until updateMonster clamps it at an edge.
			if (!sprite.chasing
					&& spriteCenterX > boundsX
					&& spriteCenterX < boundsX + boundsW
					&& spriteCenterY > boundsY
					&& spriteCenterY < boundsY + boundsH) {
				sprite.step = 2;
				sprite.chasing = false;
			} else {
				sprite.chasing = true;
				sprite.step = 2;
				sprite.targetX = sprite.homeX;
				sprite.targetY = sprite.homeY;
			}
		}
	}

	/**
	 * Moves the centre toward the target by the smaller of step and the gap on each axis, so it
	 * lands exactly: with step 2, centre x 20 and target 19, x moves by 1.
	 */
	public void moveTowardTarget(Sprite sprite, int targetX, int targetY) {
		short width = game.battleData.getSpriteWidth(game.timeout);
		short height = game.battleData.getSpriteHeight(game.timeout);
		int centerX = sprite.x + (width >> 1);
		int centerY = sprite.y + (height >> 1);
		if (centerX > targetX)
			sprite.x -= Math.min(sprite.step, centerX - targetX);
		else if (centerX < targetX)
			sprite.x += Math.min(sprite.step, targetX - centerX);
		if (centerY > targetY)
			sprite.y -= Math.min(sprite.step, centerY - targetY);
		else if (centerY < targetY)
			sprite.y += Math.min(sprite.step, targetY - centerY);
		game.eventStates.setStats(sprite.actorId, sprite.x, sprite.y, sprite.index);
	}

	/**
	 * Needs newlineCodeB 401, tier above 3 (so at tier 3 monsters chase but never attack) and a
	 * zero cooldown. A nonzero reverse swaps which actor checkCollision gets first.
	 */
	public boolean tryAttack(Sprite sprite, int dx, int dy, int dz,
			int effectId, int reverse) {
		if (game.newlineCodeB != 401 || game.tier <= 3)
			return false;
		short monsterId = game.eventStates.getLongValue(0);
		if (sprite.attackCooldown != 0)
			return false;
		boolean hit = false;
		if (game.forceTarget) {
			if (game.allowForcedMove) {
				if (reverse == 0)
					hit = game.battleRenderer.checkCollision(
							sprite.actorId,
							monsterId,
							(short) dx,
							(short) dy,
							(short) dz,
							true);
				else
					hit = game.battleRenderer.checkCollision(
							monsterId,
							sprite.actorId,
							(short) dx,
							(short) dy,
							(short) dz,
							true);
			}
		} else {
			if (reverse == 0)
				hit = game.battleRenderer.checkCollision(
						sprite.actorId,
						monsterId,
						(short) dx,
						(short) dy,
						(short) dz,
						false);
			else
				hit = game.battleRenderer.checkCollision(
						monsterId,
						sprite.actorId,
						(short) dx,
						(short) dy,
						(short) dz,
						false);
		}
		if (hit) {
			// Each of the count entries gets a zero, its index k and one random path point, with x
			// and y taken from the same pick so the pairs stay aligned.
			int count = game.randomBetween(sprite.minHits, sprite.maxHits);
			int[] zeros = new int[count];
			int[] indices = new int[count];
			int[] xs = new int[count];
			int[] ys = new int[count];
			for (int k = 0; k < count; k++) {
				zeros[k] = 0;
				indices[k] = k;
				int pick = game.randomBetween(0, sprite.pathXs.length - 1);
				xs[k] = sprite.pathXs[pick];
				ys[k] = sprite.pathYs[pick];
			}
			// In forceTarget mode the battle is set up and ended at once. Then nonzero experience
			// is floated as text, and a nonzero pendingReward is granted, at the position of actor
			// getLongValue(0).
			if (game.forceTarget) {
				game.battleRound.setupBattle(effectId, zeros, indices, xs, ys);
				game.battleRound.endBattleWith(true);
				int expGain = game.battleState.stats[0][game.expIndex];
				int pendingReward = game.pendingReward;
				if (expGain != 0)
					game.addFloatText("经验 x " + expGain, 16559881,
							game.eventStates.atkValues[monsterId],
							game.eventStates.defValues[monsterId]);
				if (pendingReward != 0)
					game.grantReward(
							game.eventStates.atkValues[monsterId],
							game.eventStates.defValues[monsterId],
							game.getCurrentSkillId(),
							pendingReward,
							2);
				return true;
			}
			game.battleRenderer.beginTransition(effectId, zeros, indices, xs, ys, true, false);
			return true;
		}
		return false;
	}
}
