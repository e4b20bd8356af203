package net.raltenix.fluidsynth;

/**
 * A preset of a loaded sound font, built by the native glue. Bank 128 holds the drum kits.
 */
public final class Preset 
{
	public final int soundfontId;
	public final int banknum;
	public final int num;
	public final String name;

	public Preset(int soundfontId, int banknum, int num, String name)
	{
		this.soundfontId=soundfontId;
		this.banknum=banknum;
		this.num=num;
		this.name=name;
	}
}
