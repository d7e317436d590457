/**
 * A visible monster ("VisMongen" record).
 * GameLoader.loadVisibleMongens fills the template fields of game.visibleSprites;
 * GameLoader.loadMap copies the templates of the current map into game.monsters
 * (ArchiveScreen.spawnMonster), which MonsterController and BattleRound drive.
 */
public class Sprite {
	// ---- template (VisMongen resource) ----
	short[] mongenIds; // enemy ids of the battle group
	short[] rewardIds; // enemy levels, parallel to mongenIds
	short visible; // map id the monster lives on
	short posX; // spawn x
	short posY; // spawn y
	short facing; // spawn z
	short centerX;
	short centerY;
	short[] hitRect; // {x, y, w, h} centred on the spawn point
	short[] viewRect; // {x, y, w, h} centred on the spawn point
	short radius; // chance to start chasing the hero
	short interval; // fewest enemies in the battle
	short maxCount; // most enemies in the battle
	short respawnTime; // respawn delay (0 = never respawns)
	short aiType; // 1 = stands still

	// ---- live state (game.monsters) ----
	short actorId = -1; // entity index in game.eventStates
	short x;
	short y;
	short index; // z
	short dir;
	short step = 2;
	short blocked;
	short waitTicks;
	boolean chasing;
	/**
	 * A new monster starts alive and free to wander.
	 */
	boolean wander = true;
	boolean alive = true;
	short[] bounds; // area the monster may move in
	short[] range; // area in which it notices the hero
	short homeX;
	short homeY;
	short targetX;
	short targetY;
	short type;
	int cellId;
	int attackCooldown;
	int minHits;
	int maxHits;
	/**
	 * pathYs runs parallel: pathYs[i] is the level of enemy pathXs[i].
	 */
	short[] pathXs; // enemy ids
	short[] pathYs; // enemy levels
	short awake; // != 0: respawns after a defeat
	long wakeTimer;
	long wakeLimit;
	long duration; // respawn delay in ms
}
