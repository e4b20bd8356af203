package net.raltenix.fluidsynth;

/**
 * A bank number of a loaded sound font.
 */
public final class Bank 
{
	public final int banknum;
	public final int soundfontId;

	public Bank(int banknum, int soundfontId)
	{
		this.banknum=banknum;
		this.soundfontId=soundfontId;
	}
}
