package unnamed;

/**
 * Settings of a river section: the speeds of the moving sprites (pixels per millisecond,
 * before GameScreen.scaleLarge), how many sprites of each type a section holds and,
 * as the type's parameter, the first stage in which the type appears
 */
public final class Config {

	// Speeds
	public final float fastPlaneSpeed = 0.12f;
	public final float heli1Speed = 0.03f;
	public final float heli2Speed = 0.045f;
	public final float ship1Speed = 0.02f;
	public final float ship2Speed = 0.03f;
	public final float uboatSpeed = 0.015f;
	public final float tankSpeed = 0.04f;

	// Sprites per section
	public final int fastPlaneLimit = 2;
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
	public final int fastPlaneParam = 1;
	public final int ammoParam = 1;
	public final int heli1Param = 1;
	public final int heli2Param = 2;
	public final int ship1Param = 1;
	public final int ship2Param = 2;
	public final int uboatParam = 1;
	public final int fuelParam = 1;
	public final int treeParamA = 1;
	public final int treeParamB = 1;
}
