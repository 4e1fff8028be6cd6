package com.dorrovik.bee.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class to record speaker voice and pass it through the audio processor. It auto adjusts the sampling rate on run time
 * */
public class CBAudioRecorder
{
	public interface Listener
	{
		public void CBAR_OnListen();
		public void CBAR_OnReady();
	}
	
    public final static boolean RECORDING_UNCOMPRESSED = true;
    
    /**
     * INITIALIZING : recorder is initializing;
     * READY : recorder has been initialized, recorder not yet started
     * RECORDING : recording
     * ERROR : reconstruction needed
     * STOPPED: reset needed
     */
    public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};
    
    private static final int TIMER_INTERVAL = 120;
    // Ordering of the use of the different audio sample rates
    private static final int[] SAMPLE_RATES = {44100, 22050, 11025, 8000};
    
    private Listener mListener = null;    
    
    private boolean bEnabled = true;
    
    // Recorder used for uncompressed recording
    private AudioRecord         aRecorder = null;

    // Stores current amplitude (only in uncompressed mode)
    private int                 cAmplitude= 0;

    CAPHelper apHelper = null;
    
    /**
     * Processed output is appended here from the notification callback.
     */
    public ArrayList<short[]> mData = new ArrayList<short []>();
    
    // Number of notifications since voice was detected
    int mCounter = 0;
    // Number of quiet notifications after voice was detected
    int nSilence = 0;
    
    // Recording state
    private State state;

    /** Number of samples per notification period */
    private int framePeriod;

    /** Number of channels: can be 1 or 2 */
    private short   nChannels;

    /** sample size: 8 or 16 bits */
    private short   bSamples;

    private boolean rUncompressed;

    /** Payload length in bytes */
    private int             payloadSize;

    /** Audio source: can be AudioSource.MIC or AudioSource.VOICE_RECOGNITION */
    private int             aSource;
    /** Recording sample rate */
    public int			    sRate;
    /** Audio format: can be AudioFormat.ENCODING_PCM_8BIT or AudioFormat.ENCODING_PCM_16BIT */
    public int              aFormat;

    /** Channel configuration as passed to AudioRecord */
    public int              aChannelConfig;

    /** Buffer size */
    private int             bufferSize;

    /** Short array used to transfer data */
    private short[] buffer;
    
    /**
     * Listener to update recorder
     * */
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener()
    {
        // Runs once per framePeriod frames and reads one buffer each time. Loud input starts or
        // continues a capture. Once a capture has started, quiet buffers are still processed until
        // the silence count ends it.
        @Override
        public void onPeriodicNotification(AudioRecord recorder)
        {
            if (State.RECORDING == state)
            {
                int bufferRead = aRecorder.read(buffer, 0, buffer.length);
                if (bEnabled)
                {
                	
	                // Get highest amplitude of current buffer
	                cAmplitude = 0;
	                if (bSamples == 16)
	                {
	                    // Only even-indexed shorts and only positive values are checked, so
	                    // negative peaks never raise cAmplitude.
	                    for (int i = 0; i < buffer.length/2; i++)
	                    {
	                        short curSample = buffer[2*i];
	                        if (curSample > cAmplitude)
	                            cAmplitude = curSample;
	                    }
	                }	                
	                // 3000 is on the 16-bit scale. With 8-bit samples cAmplitude stays 0, so no
	                // capture ever starts.
	                if (cAmplitude > 3000)
	                {
	                	// mCounter is 0 only while no capture is running, so CBAR_OnListen fires
	                	// once per capture.
	                	if (mCounter == 0)	                		
	                	{
	                		mListener.CBAR_OnListen();
	                	}
	                	mData.addAll(apHelper.process(buffer, bufferRead));
		                mCounter++;
		                nSilence = 0;
	                }
	                else
	                {
	                	if (mCounter > 0)
	                	{
	                		mData.addAll(apHelper.process(buffer, bufferRead));
			                mCounter++;
			                // nSilence counts consecutive quiet buffers; loud input clears it, so
			                // a capture ends on its fifth quiet buffer in a row.
			                if (nSilence > 3)
			                {
			                	mData.addAll(apHelper.flush());
			                	mListener.CBAR_OnReady();
			                	mCounter = 0;
			                	nSilence = 0;
			                }
			                nSilence++;
	                	}
	                }
                }
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder)
        {
            // NOT USED
        }
    };
    
    
    // Initialized AudioRecord object
    public CBAudioRecorder(Listener l, int audioSource, int sampleRate, int channelConfig, int audioFormat)
    {
    	mListener = l;
        try
        {
            if (RECORDING_UNCOMPRESSED) // Uncompressed recording
            {
                rUncompressed = true;
                
                // Check for supported sample size
                if (audioFormat == AudioFormat.ENCODING_PCM_16BIT)
                	bSamples = 16;
                else
                    bSamples = 8;
                
                // Check for supported channel configuration
                if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO)
                    nChannels = 1;
                else
                    nChannels = 2;

                // Initialize internal parameters
                aSource         = audioSource;
                sRate           = sampleRate;
                aFormat         = audioFormat;
                aChannelConfig  = channelConfig;

                // Frames per notification. For example, 44100 * 120 / 1000 = 5292 frames.
                framePeriod = sampleRate * TIMER_INTERVAL / 1000;
                
                
                // Bytes for two notification periods. For example, 5292 * 2 * 16 * 1 / 8 = 21168
                // bytes for 16-bit mono.
                bufferSize  = framePeriod * 2 * bSamples * nChannels / 8;

                // Check for minimum buffer size
                if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat))
                {
                    bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                    // Set frame period and timer interval accordingly
                    framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
                    Log.w(CBAudioRecorder.class.getName(), "Increasing buffer size to " + Integer.toString(bufferSize));
                }

                // Initialize AudioRecord instance
                aRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
                    
                // Check state
                if (aRecorder.getState() != AudioRecord.STATE_INITIALIZED)
                	throw new Exception("AudioRecord initialization failed");
                
                // Set listeners
                aRecorder.setRecordPositionUpdateListener(updateListener);
                // Notifications arrive every framePeriod frames and drive onPeriodicNotification.
                aRecorder.setPositionNotificationPeriod(framePeriod); 

                // Initialize parameters
                cAmplitude  = 0;
                
                apHelper = new CAPHelper(sampleRate, channelConfig); 
                
            }
            // Initialize state
            state = State.INITIALIZING;
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
                Log.e(CBAudioRecorder.class.getName(), e.getMessage());
            else
                Log.e(CBAudioRecorder.class.getName(), "Unknown error occured while initializing recording");

            // An ERROR state here makes startRecording move on to the next sample rate.
            state = State.ERROR;
        }
    }

    public State getState()
    {
        return state;
    }
    
    

	public static CBAudioRecorder startRecording(Listener l)
	{
		CBAudioRecorder retval = null;
		// Tries rates from highest to lowest and releases each failed recorder before building the
		// next. If every rate fails, the 8000 Hz recorder is kept in ERROR; prepare then releases
		// it and start leaves ERROR, so null is returned.
		for (int rate : SAMPLE_RATES)
		{
			if (retval != null)
			{
				retval.release();
			}
			retval = new CBAudioRecorder(l, MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (retval.getState() == CBAudioRecorder.State.INITIALIZING)
			{
				break;
			}
		}
		retval.prepare();
		retval.start();
		
		if (retval.getState() == CBAudioRecorder.State.ERROR)
			retval = null;
		
		return retval;
	}
    
	/**
	 * Sets output file path, call directly after construction/reset.
	 *  
	 * @param argPath output file path
	 * 
	 * */
	public void setOutputFile(String argPath)
	{
	    try
	    {
	        if (state == State.INITIALIZING)
	        {
	        }
	    }
	    catch (Exception e)
	    {
	        if (e.getMessage() != null)
	            Log.e(CBAudioRecorder.class.getName(), e.getMessage());
	        else
	            Log.e(CBAudioRecorder.class.getName(), "Unknown error occured while setting output path");
	        state = State.ERROR;
	    }
	}

	/**
	 * Returns the largest amplitude sampled since the last call to this method.
	 * 
	 * @return returns the largest amplitude since the last call, or 0 when not in recording state. 
	 * 
	 * */
	public int getMaxAmplitude()
	{
	    if (state == State.RECORDING)
	    {
	        int result = cAmplitude;
	        cAmplitude = 0;
	        return result;
	    }
	    else
	    {
	        return 0;
	    }
	}

	/**
	 * Prepares the recorder for recording, in case the recorder is not in the INITIALIZING state
	 * the recorder is set to the ERROR state, which makes a reconstruction necessary.
	 * In case of an exception, the state is changed to ERROR
	 * 	 
	 * */
	public void prepare()
	{
	    try
	    {
	        if (state == State.INITIALIZING)
	        {
	            if ((aRecorder.getState() == AudioRecord.STATE_INITIALIZED))
	            {
	            	// One period of data in shorts. For 16-bit mono: 5292 * 16 / 8 * 1 / 2 = 5292
	            	// shorts.
	            	buffer = new short[(framePeriod * bSamples / 8) * nChannels / 2];
	                state = State.READY;
	            }
	            else
	            {
	                Log.e(CBAudioRecorder.class.getName(), "prepare() method called on uninitialized recorder");
	                state = State.ERROR;
	            }
	        }
	        else
	        {
	            Log.e(CBAudioRecorder.class.getName(), "prepare() method called on illegal state");
	            // An illegal state also frees the AudioRecord, so the object cannot be reused.
	            release();
	            state = State.ERROR;
	        }
	    }
	    catch(Exception e)
	    {
	        if (e.getMessage() != null)
	            Log.e(CBAudioRecorder.class.getName(), e.getMessage());
	        else
	            Log.e(CBAudioRecorder.class.getName(), "Unknown error occured in prepare()");
	        state = State.ERROR;
	    }
	}
	
	/**
	 *  Releases the resources associated with this class, stopping the recording first when necessary
	 */
	public void release()
	{
	    if (state == State.RECORDING)
	    {
	        stop();
	    }

	    if (aRecorder != null)
	    {
	        aRecorder.release();
	    }
	}

	/**
	 * Resets the recorder to the INITIALIZING state, as if it was just created.
	 * In case the class was in RECORDING state, the recording is stopped.
	 * In case of exceptions the class is set to the ERROR state.
	 * 
	 * */
	public void reset()
	{
	    try
	    {
	        if (state != State.ERROR)
	        {
	            release();
	            cAmplitude = 0; // Reset amplitude
	            mCounter = 0;
	            nSilence = 0;
	            aRecorder = new AudioRecord(aSource, sRate, nChannels+1, aFormat, bufferSize);
	            aRecorder.setRecordPositionUpdateListener(updateListener);
	            aRecorder.setPositionNotificationPeriod(framePeriod);
	            if (apHelper == null)
	            	apHelper = new CAPHelper(sRate, aChannelConfig);
	            state = State.INITIALIZING;
	        }
	    }
	    catch (Exception e)
	    {
	        Log.e(CBAudioRecorder.class.getName(), e.getMessage());
	        state = State.ERROR;
	    }
	}

	/**
	 *  Starts the recording, and sets the state to RECORDING.
	 * Call after prepare().
	 * 
	 * */
	public void start()
	{
	    if (state == State.READY)
	    {
	    	payloadSize = 0;
	    	aRecorder.startRecording();
	        aRecorder.read(buffer, 0, buffer.length); // read the existing data in audio hardware, but don't do anything
	        state = State.RECORDING;
	    }
	    else
	    {
	        Log.e(CBAudioRecorder.class.getName(), "start() called on illegal state");
	        state = State.ERROR;
	    }
	}
	
    /**
     * 
     * Stops the recording, and sets the state to STOPPED.
     * In case of further usage, a reset is needed.
     * 
     * */
    public void stop()
    {
        if (state == State.RECORDING)
        {
        	
            // The native processor is destroyed here. The callback does not reach it afterwards
            // because it only acts in RECORDING.
            aRecorder.stop();

            
            if (apHelper != null)
            {
            	apHelper.release();
            	apHelper = null;
            }
                
            
            state = State.STOPPED;
        }
        else
        {
        	// Calling stop again on a STOPPED recorder does nothing.
        	if (state != State.STOPPED)
        	{
	            Log.e(CBAudioRecorder.class.getName(), "stop() called on illegal state " + state);
	            state = State.ERROR;
        	}
        }
    }	
	
    private short getShort(byte argB1, byte argB2)
    {
    	return (short)((short)(argB2 << 8) | (short) argB1);
    }
}
