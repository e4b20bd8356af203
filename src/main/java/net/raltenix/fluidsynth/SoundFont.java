package net.raltenix.fluidsynth;

/**
 * A sound font loaded in the synth, built by the native glue. The name is the path it was loaded from.
 */
public final class SoundFont 
{
	public final int id;
	public final String name;

	public SoundFont(int id, String name)
	{
		this.id=id;
		this.name=name;
	}
}
