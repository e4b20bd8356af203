package net.raltenix.fluidsynth;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class FluidSynthService 
	extends
		Service 
{
	private static final int MSG_START_SYNTH=1;
	private static final int MSG_STOP_SYNTH=2;
	private static final int MSG_LOAD_SOUNDFONT=3;
	private static final int MSG_ADD_SOUNDFONT=4;
	private static final int MSG_ADD_SOUNDFONTS=5;
	private static final int MSG_UNLOAD_SOUNDFONT=6;
	private static final int MSG_UNLOAD_ALL_SOUNDFONTS=7;

	/**
	 * Valid only while isInited is true; it is handed to every native call.
	 */
	private long nativeHandle=0;
	private final IBinder mBinder=new LocalBinder();
	private boolean isInited=false;
	private int mSampleRate=0;
	private HandlerThread mPlayerThread=null;
	private Handler mPlayerHandler=null;
	private Handler mMainHandler;
	private WeakReference<OnLoadSoundFontListener> mOnLoadSoundFontListenerRef=null;
	private Recorder mRecorder=null;
	
	/**
	 * Gives callers in the same process direct access to this service instance.
	 */
	public class LocalBinder extends Binder 
	{
		public FluidSynthService getService() 
		{
			return FluidSynthService.this;
		}
	}

	public interface OnLoadSoundFontListener
	{
		void onLoaded();
		void onError();
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		android.util.Log.d("FluidSynthService", "onCreate()");
		mMainHandler=new Handler(Looper.getMainLooper());
		try
		{
			// The device's native output rate and frames-per-buffer are passed on before the
			// player thread is created and the start message is sent.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
				String sampleRateValue = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				String bufferSizeValue = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
				setDefaultStreamValues(Integer.parseInt(sampleRateValue), Integer.parseInt(bufferSizeValue));
			}
		}
		catch(Exception e)
		{
			// keep the native defaults if the output properties are unavailable
		}
		mPlayerThread=new HandlerThread("PlayerThread", android.os.Process.THREAD_PRIORITY_AUDIO);
		mPlayerThread.start();
		mPlayerHandler=new PlayerHandler(mPlayerThread.getLooper());
		mPlayerHandler.sendEmptyMessage(MSG_START_SYNTH);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		android.util.Log.d("FluidSynthService", "onDestroy()");
		// The stop message is queued before the looper is told to quit. quitSafely() still
		// delivers messages already due, so the synth is destroyed on the player thread before
		// join() returns.
		mPlayerHandler.sendEmptyMessage(MSG_STOP_SYNTH);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			mPlayerThread.quitSafely();
		}
		else
		{
			mPlayerThread.quit();
		}
		try 
		{
			mPlayerThread.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}

	public void addSoundFont(String path)
	{
		Message msg=mPlayerHandler.obtainMessage(MSG_ADD_SOUNDFONT, path);
		mPlayerHandler.sendMessage(msg);
	}
	
	public void addSoundFonts(String[] paths)
	{
		Message msg=mPlayerHandler.obtainMessage(MSG_ADD_SOUNDFONTS, paths);
		mPlayerHandler.sendMessage(msg);
	}

	/**
	 * Assigns a preset to a channel overriding the preset selected by MIDI program change.
	 * If bank and prog arguments are both -1 the forced preset is unset and the normal behavior is restored.
	 * @param channel MIDI channel number
	 * @param bank MIDI bank number. -1 unsets the forced preset.
	 * @param prog MIDI program number. -1 unsets the forced preset.
	 */
	public void assignPreset(int channel, int bank, int prog)
	{
		if(isInited) 
		{
			nativeAssignPreset(nativeHandle, channel, bank, prog);
		}
	}

	/**
	 * Sends a MIDI control change event to the synth.
	 * @param channel MIDI channel number
	 * @param control MIDI control number (0-127)
	 * @param value MIDI control value (0-127)
	 */
	public void cc(int channel, int control, int value)
	{
		if(isInited) 
		{
			nativeCc(nativeHandle, channel, control, value);
		}		
	}

	public int getBanksCount(List<Integer> soundFontIds, boolean isGmBank)
	{
		return getBanksList(soundFontIds, isGmBank).size();
	}

	/**
	 * Get list of banks for specified soundfonts.
	 *
	 * @param soundFontIds soundfonts id. If null or empty, bank list of all loaded soundfonts will be retrieved
	 * @param isGmBank if true, banks with the same number in different soundfonts are listed once
	 */
	public List<Bank> getBanksList(List<Integer> soundFontIds, boolean isGmBank)
	{
		List<Bank> res=new ArrayList<>();
		Set<String> ids=new HashSet<>();
		Preset[] presets=getPresets();
		if(presets==null)
		{
			return res;
		}
		for(Preset preset: presets)
		{
			// A null or empty id list means all loaded soundfonts.
			if(soundFontIds==null || soundFontIds.size()==0 || soundFontIds.contains(preset.soundfontId))
			{
				String id;
				// Example: bank 0 in soundfonts 1 and 2 gives key "0" once in GM mode, keeping the
				// first soundfont's Bank; otherwise it gives "1_0" and "2_0".
				if(isGmBank)
				{
					id=String.valueOf(preset.banknum);
				}
				else
				{
					id=preset.soundfontId+"_"+preset.banknum;
				}
				if(!ids.contains(id))
				{
					res.add(new Bank(preset.banknum, preset.soundfontId));
					ids.add(id);
				}
			}
		}
		return res;
	}

	/**
	 * Gets the value of a MIDI continuous controller on a MIDI channel.
	 * @param channel MIDI channel number
	 * @param control MIDI control number (0-127)
	 * @return the value of the controller
	 */
	public int getCc(int channel, int control)
	{
		// -1 is returned when the synth is not running, so it cannot be told apart from a real -1.
		if(isInited) 
		{
			return nativeGetCc(nativeHandle, channel, control);
		}
		else return -1;
	}

	/**
	 * Returns the preset assigned to the specified channel.
	 *
	 * @param channel The channel number starting from 0.
	 * @return channel's preset, or null if the synth is not initialized
	 */
	public Preset getChannelPreset(int channel)
	{
		if(isInited) 
		{
			return nativeGetChannelPreset(nativeHandle, channel);
		}
		else return null;
	}

	/**
	 * Gets the depth of the chorus effect.
	 * @return depth
	 */
	public double getChorusDepth() 
	{
		if(isInited) 
		{
			return nativeGetChorusDepth(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Gets the output level of the chorus effect.
	 * @return output level
	 */
	public double getChorusLevel() 
	{
		if(isInited) 
		{
			return nativeGetChorusLevel(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Gets the number of delay lines used by the chorus effect.
	 * @return number of delay lines
	 */
	public int getChorusNr() 
	{
		if(isInited) 
		{
			return nativeGetChorusNr(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Gets the speed of the chorus effect.
	 * @return speed
	 */
	public double getChorusSpeed() 
	{
		if(isInited) 
		{
			return nativeGetChorusSpeed(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Gets the type of the chorus effect.
	 * @return waveform (0=sine, 1=triangle)
	 */
	public int getChorusType() 
	{
		if(isInited) 
		{
			return nativeGetChorusType(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Get gain.
	 *
	 * @return gain
	 */
	public float getGain() 
	{
		// Returns 0 rather than -1 when the synth is not running.
		if(isInited)
		{
			return nativeGetGain(nativeHandle);
		}
		else return 0;
	}

	/**
	 * Gets the Portamento mode of a MIDI channel, either CC or Legato mode.
	 * @param channel MIDI channel number
	 * @return portamento mode
	 */
	public int getPortamentoMode(int channel)
	{
		if(isInited) 
		{
			return nativeGetPortamentoMode(nativeHandle, channel);
		}
		else return -1;
	}

	public Preset[] getPresets()
	{
		if(isInited)
		{
			return nativeGetPresets(nativeHandle);
		}
		else return null;
	}

	/**
	 * Gets the damping of the reverb effect.
	 * @return damping
	 */
	public double getReverbDamping() 
	{
		if(isInited) 
		{
			return nativeGetReverbDamping(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Gets the output level of the reverb effect.
	 * @return reverb level
	 */
	public double getReverbLevel() 
	{
		if(isInited) 
		{
			return nativeGetReverbLevel(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Gets the room size of the reverb effect.
	 * @return room size
	 */
	public double getReverbRoomSize() 
	{
		if(isInited) 
		{
			return nativeGetReverbRoomSize(nativeHandle);
		}
		else return -1;
	}

	/**
	 * Gets the width of the reverb effect.
	 * @return width
	 */
	public double getReverbWidth() 
	{
		if(isInited) 
		{
			return nativeGetReverbWidth(nativeHandle);
		}
		else return -1;
	}

	public SoundFont getSoundFont(int index)
	{
		if(isInited)
		{
			return nativeGetSoundFont(nativeHandle, index);
		}
		else return null;
	}
	
	public SoundFont getSoundFontById(int id)
	{
		if(isInited)
		{
			return nativeGetSoundFontById(nativeHandle, id);
		}
		else return null;
	}
	
	public int getSoundFontCount()
	{
		if(isInited)
		{
			return nativeGetSoundFontCount(nativeHandle);
		}
		else return 0;
	}
	
	public boolean isRecording()
	{
		// Recording counts as active only while the writer thread is alive, so a thread that ended
		// on an I/O error reads as not recording.
		return mRecorder!=null && mRecorder.isAlive(); 
	}
	
	public void loadSoundFont(String path)
	{
		Message msg=mPlayerHandler.obtainMessage(MSG_LOAD_SOUNDFONT, path);
		mPlayerHandler.sendMessage(msg);
	}
	
	public void programSelect(int channel, int sfontId, int bankNumber, int presetNumber)
	{
		if(isInited) 
		{
			nativeProgramSelect(nativeHandle, channel, sfontId, bankNumber, presetNumber);
		}
	}

	/**
	 * Render a MIDI file to a WAV file.
	 *
	 * @param midiFilePath file to render
	 * @param wavFilePath result WAV file
	 * @param settingsPath 	settings file
	 */
	public void render(String midiFilePath, String wavFilePath, String settingsPath)
	{
		if(isInited)
		{
			nativeRender(nativeHandle, midiFilePath, wavFilePath, settingsPath);
		}
	}

	/**
	 * Sends a MIDI message to the synth to be played.
	 * 
	 * @param msg message to send
	 * @param offset offset where the MIDI message begins
	 * @param count number of bytes of the message
	 */
	public void send(byte[] msg, int offset, int count)
	{
		// Only 2- and 3-byte messages are accepted. The length check runs even when the synth is
		// not initialized.
		if(count>3 || count<2)
		{
			throw new IllegalArgumentException("count must be 2 or 3!");
		}
		if(isInited) 
		{
			// The status byte splits into command and channel. For example, 0x93 gives command
			// 0x90 (note on) and channel 3.
			byte cmd=(byte)(msg[offset] & 0xF0);
			byte channel=(byte)(msg[offset] & 0x0F);
			if(cmd==(byte)0x80    // note off
					|| cmd==(byte)0x90    // note on
					|| cmd==(byte)0xB0    // control change
					|| cmd==(byte)0xC0    // program change
					|| cmd==(byte)0xD0    // channel pressure
					|| cmd==(byte)0xE0)   // pitch bend
			{
				// Two-byte messages (program change, channel pressure) have no second data byte,
				// so 0 is passed in its place.
				sendChannelEvent(nativeHandle, cmd, channel, msg[offset+1], (count==3)?msg[offset+2]:0);
			}
			else
			{
				// Any other status, such as polyphonic pressure or system messages, is not
				// forwarded; it is only logged.
				logMidiMessage(msg, offset, count);				
			}
		}		
	}

	/**
	 * Set chorus parameters.
	 *
	 * @param nr number of delay lines (0-99)
	 * @param level level (0.0 - 10.0)
	 * @param speed speed of the sine wave in Hz (0.29 - 5.0)
	 * @param depth ms of delay variation (0.0-21.0 (at 0.3hz))
	 * @param type modulation type (0=sine wave, 1=triangle wave)
	 */
	public void setChorus(int nr, double level, double speed, double depth, int type)
	{
		if(isInited) 
		{
			nativeSetChorus(nativeHandle, nr, level, speed, depth, type);
		}
	}
	
	/**
	 * Turn the chorus on or off.
	 * @param on 1 or 0.
	 */
	public void setChorusOn(int on)
	{
		if(isInited) 
		{
			nativeSetChorusOn(nativeHandle, on);
		}		
	}
	
	public void setGain(float gain)
	{
		if(isInited)
		{
			nativeSetGain(nativeHandle, gain);
		}		
	}
	
	public void setOnLoadSoundFontListener(OnLoadSoundFontListener listener)
	{
		if(listener==null)
		{
			mOnLoadSoundFontListenerRef=null;
		}
		else
		{
			// Held weakly so the service does not keep the listener's owner alive. A collected
			// listener just misses its callback.
			mOnLoadSoundFontListenerRef=new WeakReference<>(listener);
		}
	}
	
	/**
	 * Set Portamento mode of a MIDI channel, either CC or Legato mode.
	 *
	 * @param channel MIDI channel number
	 * @param mode new mode (#fluid_synth_portamento_mode_t)
	 */
	public void setPortamentoMode(int channel, int mode)
	{
		if(isInited) 
		{
			nativeSetPortamentoMode(nativeHandle, channel, mode);
		}
	}

	/**
	 * Set reverb parameters.
	 * @param roomSize The room size (amount of reverb), between 0.0 and 1.0.
	 * @param damping The amount of dampening, between 0.0 and 1.0.
	 * @param width The stereo width, between 0.0 and 100.0.
	 * @param level The reverb level, between 0.0 and 1.0.
	 */
	public void setReverb(double roomSize, double damping, double width, double level) 
	{
		if(isInited) 
		{
			nativeSetReverb(nativeHandle, roomSize, damping, width, level);
		}
	}
		
	/**
	 * Set the reverb damping parameter.
	 * @param damping 0.0-1.0
	 */
	public void setReverbDamping(double damping) 
	{
		if(isInited) 
		{
			nativeSetReverbDamping(nativeHandle, damping);
		}
	}

	/**
	 * Set the reverb level parameter.
	 * @param level 0.0-1.0
	 */
	public void setReverbLevel(double level) 
	{
		if(isInited) 
		{
			nativeSetReverbLevel(nativeHandle, level);
		}
	}

	/**
	 * Turn the reverb on or off.
	 * @param on 1 or 0.
	 */
	public void setReverbOn(int on) 
	{
		if(isInited) 
		{
			nativeSetReverbOn(nativeHandle, on);
		}
	}

	/**
	 * Set the reverb room size parameter.
	 * @param roomSize >= 0.0
	 */
	public void setReverbRoomSize(double roomSize) 
	{
		if(isInited) 
		{
			nativeSetReverbRoomSize(nativeHandle, roomSize);
		}
	}

	/**
	 * Set the reverb width parameter.
	 * @param width 0.0-100.0
	 */
	public void setReverbWidth(double width) 
	{
		if(isInited) 
		{
			nativeSetReverbWidth(nativeHandle, width);
		}
	}

	public int settingsGetInt(String name)
	{
		if(isInited) 
		{
			return nativeSettingsGetInt(nativeHandle, name);
		}
		else return -1;
	}

	/**
	 * Read a floating point value from the settings.
	 *
	 * @param name the name of the setting
	 * @return The setting's value or -1 if the synth is not initialized
	 */
	public double settingsGetNum(String name)
	{
		if(isInited) 
		{
			return nativeSettingsGetNum(nativeHandle, name);
		}
		else return -1;
	}
	
	/**
	 * Read a string from the settings.
	 *
	 * @param name the name of the setting
	 * @return The string value or null if the synth is not initialized
	 */
	public String settingsGetStr(String name)
	{
		if(isInited) 
		{
			return nativeSettingsGetStr(nativeHandle, name);
		}
		else return null;
	}
	
	public void settingsSetInt(String name, int val)
	{
		if(isInited) 
		{
			nativeSettingsSetInt(nativeHandle, name, val);
		}
	}
	
	/**
	 * Set a floating point value in the settings.
	 *
	 * @param name the name of the setting
	 * @param val the value to set
	 */
	public void settingsSetNum(String name, double val)
	{
		if(isInited) 
		{
			nativeSettingsSetNum(nativeHandle, name, val);
		}
	}
	
	public void startRecording(File file)
	{
		if(isInited)
		{
			// Only one recording at a time; a second call while the thread is alive is ignored, as
			// is a null file.
			if(isRecording() || file==null)
			{
				return;
			}
			// The writer thread is started before native recording begins. The first buffer fill
			// therefore finds the thread's header already being written.
			mRecorder=new Recorder(file);
			mRecorder.start();
			nativeStartRecording(nativeHandle);
		}
	}
	
	public void stopRecording()
	{
		if(isInited)
		{
			if(!isRecording())
			{
				return;
			}
			// Order matters: native recording is stopped first, then the thread's loop flag is
			// cleared. The join waits until the header sizes have been patched, so the file is
			// complete when this returns.
			nativeStopRecording(nativeHandle);
			mRecorder.stopRecording();
			try 
			{
				mRecorder.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			mRecorder=null;
		}
	}
	
	public void unloadAllSoundFonts()
	{
		Message msg=mPlayerHandler.obtainMessage(MSG_UNLOAD_ALL_SOUNDFONTS);
		mPlayerHandler.sendMessage(msg);
	}
	
	public void unloadSoundFont(int sfontId)
	{
		Message msg=mPlayerHandler.obtainMessage(MSG_UNLOAD_SOUNDFONT, sfontId, 0);
		mPlayerHandler.sendMessage(msg);
	}
	
	/*------------------- INTERNALS --------------------*/
	
	private void logMidiMessage(byte[] msg, int offset, int count)
	{
		StringBuilder str=new StringBuilder("Received: ");
		for(int i=0;i<count;i++)
		{
			str.append(String.format("0x%02X", msg[offset+i])+ ", ");
		}
		android.util.Log.i("SynthEngine", str.toString());		
	}
	
	/**
	 * Runs synth start and stop and all soundfont loading on the audio-priority player thread, one
	 * message at a time and in the order sent.
	 */
	private class PlayerHandler 
		extends 
			Handler 
	{
		public PlayerHandler(Looper looper) 
		{
			super(looper);
		}

		private void internalAddSoundFont(String path)
		{
			if(isInited && !TextUtils.isEmpty(path))
			{
				int res=nativeAddSoundFont(nativeHandle, path);
				if(res>0)
				{
					// Callbacks are posted to the main thread, not run on the player thread. A
					// positive native result counts as loaded; zero or negative counts as an
					// error.
					mMainHandler.post(new Runnable() 
					{
						@Override public void run() 
						{
							if(mOnLoadSoundFontListenerRef!=null)
							{
								OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
								if(listener!=null)
								{
									listener.onLoaded();
								}
							}
						}
					});
				}
				else
				{
					mMainHandler.post(new Runnable() 
					{
						@Override public void run() 
						{
							if(mOnLoadSoundFontListenerRef!=null)
							{
								OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
								if(listener!=null)
								{
									listener.onError();
								}
							}
						}
					});
				}
			}
			else
			{
				// Not initialized or an empty path: reported as an error without calling native
				// code.
				mMainHandler.post(new Runnable() 
				{
					@Override public void run() 
					{
						if(mOnLoadSoundFontListenerRef!=null)
						{
							OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
							if(listener!=null)
							{
								listener.onError();
							}
						}
					}
				});
			}
		}
		
		private void internalAddSoundFonts(String[] paths)
		{
			// A null array reports an error. Success or failure of the whole batch is reported
			// through a single callback.
			if(isInited && paths!=null)
			{
				boolean res=nativeAddSoundFonts(nativeHandle, paths);
				if(res)
				{
					mMainHandler.post(new Runnable() 
					{
						@Override public void run() 
						{
							if(mOnLoadSoundFontListenerRef!=null)
							{
								OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
								if(listener!=null)
								{
									listener.onLoaded();
								}
							}
						}
					});
				}
				else
				{
					mMainHandler.post(new Runnable() 
					{
						@Override public void run() 
						{
							if(mOnLoadSoundFontListenerRef!=null)
							{
								OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
								if(listener!=null)
								{
									listener.onError();
								}
							}
						}
					});
				}
			}
			else
			{
				mMainHandler.post(new Runnable() 
				{
					@Override public void run() 
					{
						if(mOnLoadSoundFontListenerRef!=null)
						{
							OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
							if(listener!=null)
							{
								listener.onError();
							}
						}
					}
				});
			}
		}
		
		private void internalLoadSoundFont(String path)
		{
			if(isInited && !TextUtils.isEmpty(path))
			{
				int res=nativeLoadSoundFont(nativeHandle, path);
				if(res>0)
				{
					mMainHandler.post(new Runnable() 
					{
						@Override public void run() 
						{
							if(mOnLoadSoundFontListenerRef!=null)
							{
								OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
								if(listener!=null)
								{
									listener.onLoaded();
								}
							}
						}
					});
				}
				else
				{
					mMainHandler.post(new Runnable() 
					{
						@Override public void run() 
						{
							if(mOnLoadSoundFontListenerRef!=null)
							{
								OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
								if(listener!=null)
								{
									listener.onError();
								}
							}
						}
					});
				}
			}
			else
			{
				mMainHandler.post(new Runnable() 
				{
					@Override public void run() 
					{
						if(mOnLoadSoundFontListenerRef!=null)
						{
							OnLoadSoundFontListener listener=mOnLoadSoundFontListenerRef.get();
							if(listener!=null)
							{
								listener.onError();
							}
						}
					}
				});
			}
		}
		
		private void internalStartSynth()
		{
			// Any previous synth is torn down first, so a repeated start does not leave an old
			// handle behind.
			internalStopSynth();
			nativeHandle=initPlayback(getExclusiveCores());
			mSampleRate=nativeGetSampleRate(nativeHandle);
			// isInited is set only when the synth reports a non-zero sample rate. Until then,
			// every public call is a no-op or returns its sentinel.
			if(mSampleRate!=0)
			{
				isInited=true;
			}
		}

		private void internalStopSynth()
		{
			if(isInited)
			{
				// Teardown stops and joins any recorder before destroying the native synth,
				// because the recorder keeps reading from nativeHandle.
				stopRecording();
				destroyPlayback(nativeHandle);
				isInited=false;
			}
		}
		
		private void internalUnloadAllSoundFonts()
		{
			if(isInited)
			{
				nativeUnloadAllSoundFonts(nativeHandle);
			}
		}
		
		private void internalUnloadSoundFont(int sfontId)
		{
			if(isInited)
			{
				nativeUnloadSoundFont(nativeHandle, sfontId);
			}
		}
		
		@Override public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case MSG_START_SYNTH:
				internalStartSynth();
				break;
				
			case MSG_STOP_SYNTH:
				internalStopSynth();
				break;
				
			case MSG_LOAD_SOUNDFONT:
				internalLoadSoundFont((String)msg.obj);
				break;
				
			case MSG_ADD_SOUNDFONT:
				internalAddSoundFont((String)msg.obj);
				break;
				
			case MSG_ADD_SOUNDFONTS:
				internalAddSoundFonts((String[])msg.obj);
				break;
				
			case MSG_UNLOAD_SOUNDFONT:
				internalUnloadSoundFont(msg.arg1);
				break;

			case MSG_UNLOAD_ALL_SOUNDFONTS:
				internalUnloadAllSoundFonts();
				break;
			}
		}
	}

	/**
	 * Background thread that streams 16-bit stereo PCM from the synth into a WAV file and fixes up
	 * the chunk sizes when it stops. It uses mSampleRate, which must already be set by a
	 * successful synth start.
	 */
	private class Recorder 
		extends 
			Thread
	{
		private final AtomicBoolean mRecording=new AtomicBoolean(true);
		private final ByteBuffer mBuffer;
		private final File mRecordingFile;
		private final byte[] RIFF={'R', 'I', 'F', 'F'};
		private final byte[] WAVEfmt_={'W', 'A', 'V', 'E', 'f', 'm', 't', ' '};
		private final byte[] DATA={'d', 'a', 't', 'a'};
		private static final short BITS_PER_SAMPLE=16;
		
		Recorder(File recordingFile)
		{
			mRecordingFile=recordingFile;
			// Capacity is 96000 * 2 = 192000 bytes. This is one second of 16-bit stereo audio at
			// 48000 Hz.
			mBuffer=ByteBuffer.allocateDirect(96000*2);
			mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		@Override public void run() 
		{
			DataOutputStream os = null;
			try
			{
				os=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mRecordingFile)));

				final int channels=2;
				// Worked example at 48000 Hz: 48000 * 2 channels * 2 bytes = 192000 bytes per
				// second, and the block align below is 2 * (16 >> 3) = 4 bytes per frame.
				final int byteRate=mSampleRate*channels*(BITS_PER_SAMPLE/8);
				final short bitsPerSample=BITS_PER_SAMPLE;
				final int RIFF_CHUNK_LENGTH=0;
				final int WAVE_CHUNK_LENGTH=16;
				// Format 1 is uncompressed PCM, whose fmt chunk body is the 16 bytes declared
				// above.
				final int WAVE_CHUNK_FORMAT=1;
				final int DATA_CHUNK_LENGTH=0;

				os.write(RIFF);
				// This size and the data size below are placeholders. They are overwritten once
				// the recording length is known.
				os.writeInt(RIFF_CHUNK_LENGTH);		  			
				os.write(WAVEfmt_);
				os.writeInt(Integer.reverseBytes(WAVE_CHUNK_LENGTH));
				os.writeShort(Short.reverseBytes((short)WAVE_CHUNK_FORMAT));
				os.writeShort(Short.reverseBytes((short)channels));
				os.writeInt(Integer.reverseBytes(mSampleRate));
				os.writeInt(Integer.reverseBytes(byteRate));
				os.writeShort(Short.reverseBytes((short)(channels*(bitsPerSample>>3))));
				os.writeShort(Short.reverseBytes(bitsPerSample));
				os.write(DATA);
				os.writeInt(DATA_CHUNK_LENGTH);

				int len=0;
				// Polls the native side about every 50 ms until stopRecording() clears the flag.
				// An interrupt only cuts one sleep short, so the flag is the only way out of the
				// loop.
				while(mRecording.get())
				{
					mBuffer.rewind();
					int ret=fillRecordingBuffer(nativeHandle, mBuffer);
					// len counts only the bytes reported by fillRecordingBuffer, so the header
					// sizes match what was actually written.
					len+=ret;
					// Copied out: outside ART a direct buffer has no array().
					byte[] data=new byte[ret];
					mBuffer.get(data);
					os.write(data, 0, ret);
					try 
					{
						Thread.sleep(50);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
				// writing real chunk sizes
				try 
				{
					// The stream is closed before the header is patched. Otherwise buffered bytes,
					// which may include the header itself, could be flushed after the patch and
					// overwrite the real sizes.
					os.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				os=null;
				try
				{
					RandomAccessFile wavFile=new RandomAccessFile(mRecordingFile,"rw");
					// RIFF chunk size = data chunk size + 36 header bytes following the size field
		            wavFile.seek(4); // to the RIFF chunk size position
		            // DataOutputStream and RandomAccessFile both write big-endian, so every
		            // multi-byte WAV field is byte-reversed into the little-endian order the
		            // format requires. The RIFF size counts everything after its own 8-byte tag
		            // and size field: the 36 remaining header bytes plus the samples. For example,
		            // 192000 data bytes give 192036.
		            wavFile.writeInt(Integer.reverseBytes(36+len));

		            // update Data chunk size
		            wavFile.seek(40); // to the DATA chunk size position
		            wavFile.writeInt(Integer.reverseBytes(len));
		  
		            wavFile.close();
		              
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(os!=null)
				{
					try 
					{
						os.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		void stopRecording()
		{
			mRecording.set(false);
		}
	}

	private int[] getExclusiveCores() {
		// An empty array is returned below API 24 or when the platform call throws.
		int[] coreIDs = new int[0];
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				coreIDs = android.os.Process.getExclusiveCores();
			} catch (Exception e) {
				// will throw exception if it is not supported
			}
		} else {
			Log.w("SynthEngine", "getExclusiveCores() not supported. Only available on API 24+");
		}
		return coreIDs;
	}


	/*-------------------- Native methods -------------------------*/
	
	private static native long initPlayback(int[] coreIDs);
	private static native void destroyPlayback(long handle);

	private static native void nativeAssignPreset(long handle, int channel, int bank, int prog);
	private static native void nativeCc(long handle, int channel, int control, int value);
	private static native int nativeGetCc(long handle, int channel, int control);
	private static native Preset nativeGetChannelPreset(long handle, int channel);
	private static native double nativeGetChorusDepth(long handle);
	private static native double nativeGetChorusLevel(long handle);
	private static native int nativeGetChorusNr(long handle);
	private static native double nativeGetChorusSpeed(long handle);
	private static native int nativeGetChorusType(long handle);
	private static native float nativeGetGain(long handle);
	private static native int nativeGetPortamentoMode(long handle, int channel);
	private static native Preset[] nativeGetPresets(long handle);
	private static native double nativeGetReverbDamping(long handle);
	private static native double nativeGetReverbLevel(long handle);
	private static native double nativeGetReverbRoomSize(long handle);
	private static native double nativeGetReverbWidth(long handle);
	private static native int nativeGetSampleRate(long handle);
	private static native SoundFont nativeGetSoundFont(long handle, int index);
	private static native SoundFont nativeGetSoundFontById(long handle, int id);
	private static native int nativeGetSoundFontCount(long handle);
	private static native int nativeLoadSoundFont(long handle, String path);
	private static native int nativeAddSoundFont(long handle, String path);
	private static native boolean nativeAddSoundFonts(long handle, String[] paths);
	private static native void nativeProgramSelect(long handle, int channel, int sfontID, int bankNum, int presetNum);
	private static native void nativeRender(long handle, String midiFilePath, String wavFilePath, String settingsPath);
	private static native void nativeSetChorus(long handle, int nr, double level, double speed, double depth_ms, int type);
	private static native void nativeSetChorusOn(long handle, int on);
	private static native void nativeSetGain(long handle, float gain);
	private static native void nativeSetPortamentoMode(long handle, int chan, int mode);
	private static native void nativeSetReverb(long handle, double roomSize, double damping, double width, double level);
	private static native void nativeSetReverbDamping(long handle, double damping);
	private static native void nativeSetReverbLevel(long handle, double level);
	private static native void nativeSetReverbOn(long handle, int on);
	private static native void nativeSetReverbRoomSize(long handle, double roomSize);
	private static native void nativeSetReverbWidth(long handle, double width);
	private static native int nativeSettingsGetInt(long handle, String name);
	private static native double nativeSettingsGetNum(long handle, String name);
	private static native String nativeSettingsGetStr(long handle, String name);
	private static native void nativeSettingsSetInt(long handle, String name, int val);
	private static native void nativeSettingsSetNum(long handle, String name, double val);
	private static native void nativeStartRecording(long handle);
	private static native void nativeStopRecording(long handle);
	private static native void nativeUnloadAllSoundFonts(long handle);
	private static native void nativeUnloadSoundFont(long handle, int sfontID);

	private static native void setDefaultStreamValues(int sampleRate, int lowLatencyValue);
	private static native void sendChannelEvent(long handle, int cmd, int channel, int arg1, int arg2);
	private static native int fillRecordingBuffer(long handle, ByteBuffer mBuffer);

/*-------------------- JNI library init -----------------------------------*/

	static 
	{
		System.loadLibrary("fluidsynth");
		System.loadLibrary("midisynth");
	}
}
