package unnamed;

/**
 * Settings of a river section: the speeds of the moving sprites (pixels per millisecond,
 * before GameScreen.scaleLarge), how many sprites of each type a section holds and
 * the first stage in which the type appears
 */
public final class Config {

	// Speeds
	public final float fastPlaneSpeed = 0.12f;
	/**
	 * At 0.03 pixels per millisecond a helicopter moves 30 pixels a second before scaling.
	 */
	public final float heli1Speed = 0.03f;
	public final float heli2Speed = 0.045f;
	public final float ship1Speed = 0.02f;
	public final float ship2Speed = 0.03f;
	public final float uboatSpeed = 0.015f;
	public final float tankSpeed = 0.04f;

	// Sprites per section
	public final int fastPlaneLimit = 2;
	/**
	 * Upper bounds: spawn makes up to 20 attempts per sprite and leaves out one that finds no
	 * place.
	 */
	public final int ammoLimit = 3;
	public final int heli1Limit = 4;
	public final int heli2Limit = 3;
	public final int ship1Limit = 3;
	public final int ship2Limit = 2;
	public final int uboatLimit = 1;
	public final int fuelLimit = 4;
	public final int treeLimitA = 10;
	public final int treeLimitB = 10;

	// First stage of each type
	public final int fastPlaneFirstStage = 1;
	public final int ammoFirstStage = 1;
	public final int heli1FirstStage = 1;
	/**
	 * A type appears when the stage number is at least this value.
	 */
	public final int heli2FirstStage = 2;
	public final int ship1FirstStage = 1;
	public final int ship2FirstStage = 2;
	public final int uboatFirstStage = 1;
	public final int fuelFirstStage = 1;
	public final int treeFirstStageA = 1;
	public final int treeFirstStageB = 1;
}
