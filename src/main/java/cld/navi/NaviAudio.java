/*
 * Plays navigation voice prompts on one configurable Android audio stream. Prompts come either
 * from files through two MediaPlayer instances (main and slave) or from in-memory WAV data through
 * the PCMAudioTrack threads held in mMainAudioTrackPlayer and mSlaveAudioTrackPlayer. Starts and
 * stops are announced with an android.NaviOne.voiceprotocol broadcast carrying play or stop, and
 * MediaPlayer playback also requests and abandons transient ducking audio focus. The stream index
 * in mUsePlayStreamType is mapped to an AudioManager stream in the constructor and in resetAudio,
 * which rebuilds both MediaPlayers under the same lock that playFile and stopPlayFile hold.
 * Navigation volume is a 0..1 float mapped linearly onto the stream's system volume range, and
 * VolumeChangedReceiver turns outside volume changes on that stream into a message to the main
 * thread.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.util.Log;

import cld.custom.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NaviAudio {

    //播放音频文件同步对象
    private String mPlayFileSyn = "Play File Synchronized";

    /**
     * Player IDs accepted by playFile, stopPlayFile and playBuf. With any other ID, playFile and
     * stopPlayFile return -1, and playBuf does nothing and returns 0.
     */
    private static final int MAIN_PLAYER_ID = 0;
    private static final int SLAVE_PLAYER_ID = 1;

    //音量管理器
    private AudioManager mAudioManager = null;
    //系统音量的最大值
    private int mMaxAMVol = 0;
    //系统音量的最小值
    private int mMinAMVol = 0;
    //系统当前音量值
    private int mCurrAMVol = 0;
    //导航设置的音量的最大值
    private float mMaxNaviVol = 1.0f;
    //导航设置的音量的最小值
    private float mMinNaviVol = 0.0f;
    //导航当前设置的音量值
    private float mCurrNaviVol = 0.0f;

    //导航播放主MediaPlayer
    protected MediaPlayer mMainMediaPlayer = null;
    //导航播放从MediaPlayer
    protected MediaPlayer mSlaveMediaPlayer = null;

    //主AudioTrack播放器
    protected PCMAudioTrack mMainAudioTrackPlayer = null;
    //从AudioTrack播放器
    protected PCMAudioTrack mSlaveAudioTrackPlayer = null;

    /**
     * Source WAV data for playBuf. startplay copies 512 KB from position 0 of the matching buffer
     * into the thread's own array, so a buffer must hold at least that many bytes from position 0
     * or ByteBuffer.get throws. When the buffer is null the copy is skipped and the thread replays
     * whatever its array already holds.
     */
    private ByteBuffer mMainMaxVoiceBuf = null;
    private ByteBuffer mSlaveMaxVoiceBuf = null;

    /**
     * Switches isBackgrandPlaying between a fixed 0 and asking AudioManager.isMusicActive.
     */
    private static final boolean DETECT_BACKGRAND_MUSIC = false;

    /**
     * Index 0..7 chosen by resetAudio and saved to preferences; the constructor reads it to pick
     * mPlayStreamType. Because it is static, the choice carries over to instances created later.
     */
    public static int mUsePlayStreamType;//语音播报通道
    //判断PE810电话是否是导航设置的音量改变
    private boolean mNaviSetVolume = true;
    //添加PE810电话接收的监听器
    private VolumeChangedReceiver mVolumeChangedReceiver = null;
    // 判断电话是否拨打
    protected DallingCallBack mDallingCallBack = null;
    /**
     * Stream used by both MediaPlayers, by each PCMAudioTrack built afterwards, by focus requests
     * and by volume reads and writes. It is updated by the constructor and by resetAudio.
     */
    private int mPlayStreamType = AudioManager.STREAM_MUSIC;// 3 压音乐， 5 压导航

    private Context mContext = null;
    private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;

    /**
     * Holds a flag that, while true, makes playFile and playBuf return 0 without playing. The
     * setter is its only writer.
     */
    public class DallingCallBack
    {
        private boolean isDalling = false;

        public void setDallingState(boolean isDal)
        {
            isDalling = isDal;
        }

        public boolean getDallingState()
        {
            return isDalling;
        }
    }

    /**
     * 播放完成的回调
     */
    MediaPlayer.OnCompletionListener mCompleteListener =new MediaPlayer.OnCompletionListener() {
        // Runs when a MediaPlayer reaches the end of its file: announces stop and gives back the
        // focus taken in onPrepared. A player stopped with stop() does not complete, so
        // stopPlayFile and playFile send the same broadcast themselves.
        public void onCompletion(MediaPlayer mp)
        {
            Intent i = new Intent("android.NaviOne.voiceprotocol");
            i.putExtra("VOICEPROTOCOL", "stop");
            mContext.sendBroadcast(i);
            if (mCustomListener != null)
            {
                mAudioManager.abandonAudioFocus(mCustomListener);
            }
        }

    };

    /**
     * 准备播放的回调， 播放开始时回调
     */
    MediaPlayer.OnPreparedListener mPrepareListener = new MediaPlayer.OnPreparedListener() {
        // Called after prepare() succeeds in playFile, so the play broadcast and the focus request
        // come just before start(). The focus is transient and allows ducking, so other audio can
        // keep playing at a lower level.
        public void onPrepared(MediaPlayer mp)
        {
            Intent i = new Intent("android.NaviOne.voiceprotocol");
            i.putExtra("VOICEPROTOCOL", "play");
            mContext.sendBroadcast(i);
            if(mCustomListener != null)
            {
                mAudioManager.requestAudioFocus(mCustomListener, mPlayStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        }
    };

    /**
     * Ignores every focus change. It serves as the handle that requestAudioFocus and
     * abandonAudioFocus pair up, so the same object must be passed to both.
     */
    AudioManager.OnAudioFocusChangeListener mCustomListener = new AudioManager.OnAudioFocusChangeListener()
    {
        public void onAudioFocusChange(int focusChange)
        {
        }
    };

    // 用AudioTrack播放PCM语音数据的线程
    class PCMAudioTrack extends Thread
    {
        /**
         * Byte count of the clip including its 44-byte header. It is set by startplay and compared
         * with the read position in run.
         */
        int mVoiceBuflen = 0;

        /**
         * True while run is inside its playback loop; stopplay polls it to learn that the current
         * clip has ended.
         */
        protected boolean m_play_flag = false;
        /**
         * Request flag. startplay sets it to begin a clip, stopplay clears it to cut a clip short,
         * and run clears it after writing the last block.
         */
        protected volatile boolean m_keep_running;
        protected AudioTrack mAudioTrack = null;
        /** Minimum write size. */
        protected int mOutBufferSize;
        /** Byte array for the output buffer. */
        protected byte [] mOutBufferByteArray = null;
        /**
         * Keeps the outer loop of run alive. cancelAudioTrackThreadRun clears it, and the thread
         * exits once no clip is playing.
         */
        boolean mAudioTrackThreadRun = true;
        FileInputStream in;
        File file;

        private byte [] mVoiceBuf = null;
        /**
         * Sizes the output block at twice the minimum for 16 kHz mono 16-bit PCM, which is 32,000
         * bytes per second. For example, a minimum of 1280 bytes gives 2560-byte blocks of 80 ms
         * each. The AudioTrack takes the mPlayStreamType current at construction, and resetAudio
         * does not rebuild it.
         */
        PCMAudioTrack()
        {
            mAudioTrackThreadRun = true;
            mOutBufferSize = AudioTrack.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mOutBufferSize *= 2;
            mOutBufferByteArray = new byte[mOutBufferSize];
            // Fixed 512 KB copy target, so one clip can be at most 512 KB including the header.
            mVoiceBuf = new byte[1024*512]; // 512k

            mAudioTrack = new AudioTrack(
                    mPlayStreamType,
                    16000,//采样率
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mOutBufferSize,
                    AudioTrack.MODE_STREAM);
        }
        /**
         * Applies the same gain to both channels and returns the AudioTrack status code.
         */
        protected int setStereoVolume(float arg)
        {
            return mAudioTrack.setStereoVolume(arg, arg);
        }
        /**
         * Asks run to end the current clip, then blocks, polling every 10 ms, until run leaves its
         * playback loop. It returns at once when nothing is playing.
         */
        public void stopplay()
        {
            this.m_keep_running = false;

            while(m_play_flag)
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 播放语音
         * @param length
         */
        public void startplay(int length, int playerID)
        {
            // Both branches differ only in the source buffer. m_keep_running is set after the copy
            // and the length, so the polling run loop sees a complete clip on its next 50 ms
            // check.
            if (playerID == MAIN_PLAYER_ID)
            {
                if (mMainMaxVoiceBuf != null)
                {
                    mMainMaxVoiceBuf.position(0);
                    mMainMaxVoiceBuf.get(mVoiceBuf);
                }
                mVoiceBuflen = length;
                this.m_keep_running = true;
            }
            else
            {
                if (mSlaveMaxVoiceBuf != null)
                {
                    mSlaveMaxVoiceBuf.position(0);
                    mSlaveMaxVoiceBuf.get(mVoiceBuf);
                }
                mVoiceBuflen = length;
                this.m_keep_running = true;
            }
        }

        public void cancelAudioTrackThreadRun()
        {
            // Takes effect only between clips, because run checks this flag in its outer loop.
            mAudioTrackThreadRun = false;
        }
        /**
         * Releases the AudioTrack. Call it only after run has exited, because run keeps using
         * mAudioTrack and the buffers.
         */
        public void freeReference()
        {
            mOutBufferByteArray = null;
            mVoiceBuf = null;
            mAudioTrack.release();
            mAudioTrack = null;
        }
        /**
         * Idles in 50 ms sleeps until startplay raises m_keep_running. It then plays one clip:
         * sends play, streams blocks from offset 44, pads and writes the last block, waits for it
         * to sound, then stops the track and sends stop.
         */
        @Override
        public void run() {
            while(mAudioTrackThreadRun) {
                if (m_keep_running == true)
                {
                    m_play_flag = true;

                    Intent i = new Intent("android.NaviOne.voiceprotocol");
                    i.putExtra("VOICEPROTOCOL", "play");
                    mContext.sendBroadcast(i);
                    // 跳过44字节的WAV头
                    int poslen = 44;
                    mAudioTrack.play();
                    while(this.m_keep_running) {
                        try{
                            // Each pass copies one output block from the WAV payload, the last
                            // one cut at the end of the 512 KB buffer.
                            System.arraycopy(mVoiceBuf, poslen, mOutBufferByteArray, 0,
                                    Math.min(mOutBufferByteArray.length, mVoiceBuf.length - poslen));
                            // poslen now marks the end of the block just copied. While that end is
                            // still inside the clip, the whole block is real audio.
                            poslen += mOutBufferByteArray.length;

                            if(mVoiceBuflen>poslen) {
                                // In streaming mode write blocks until the data is queued, which
                                // paces this loop to the playback rate.
                                mAudioTrack.write(
                                        mOutBufferByteArray,
                                        0,
                                        mOutBufferByteArray.length);
                            }else{
                                // Number of valid bytes in this last block. Example: 2560-byte
                                // blocks and a 6000-byte clip give poslen 2604, then 5164, then
                                // 7724. That makes cleanpos 2560 - 1724 = 836, and bytes 836 to
                                // 2559 are zeroed before the write.
                                int cleanpos = mOutBufferByteArray.length - (poslen-mVoiceBuflen);

                                // Clamped to 1..block length so the fill range is valid. A clip
                                // ending exactly on a block edge gives the full length, and
                                // nothing is zeroed.
                                if(cleanpos < 1)cleanpos = 1;
                                if(cleanpos > mOutBufferByteArray.length)cleanpos = mOutBufferByteArray.length;
                                Arrays.fill(mOutBufferByteArray, cleanpos, mOutBufferByteArray.length, (byte)0);
                                mAudioTrack.write(
                                        mOutBufferByteArray,
                                        0,
                                        mOutBufferByteArray.length);

                                this.m_keep_running = false;
                                // Reset so the next clip again starts after the header.
                                poslen = 44;

                                // Sleeps roughly as long as the valid part of the last block,
                                // scaled so a full block maps to 200 ms. In the example above,
                                // 200*836/2560 gives 65 ms.
                                int sleeptime = 200*cleanpos;
                                try {
                                    Thread.sleep(sleeptime/mOutBufferByteArray.length);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        }catch (Exception e) {
                            // Errors in one block are printed and do not clear m_keep_running by
                            // themselves.
                            e.printStackTrace();
                        }
                    }

                    m_play_flag = false;
                    mAudioTrack.stop();

                    Intent i_stop = new Intent("android.NaviOne.voiceprotocol");
                    i_stop.putExtra("VOICEPROTOCOL", "stop");
                    mContext.sendBroadcast(i_stop);
                } else{
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps the static stream index, reads that stream's volume range, and builds both MediaPlayers
     * with the stream type and the shared listeners. The PCMAudioTrack threads are not created
     * here.
     */
    NaviAudio(Context context, MainActivity.NaviMsgWrapper msgWrapper)
    {
        mContext = context;
        mNaviMsgWrapper = msgWrapper;

        // Index 0 to 7 selects a stream. Any other value keeps the field's initial STREAM_MUSIC.
        if(mUsePlayStreamType == 0)
            mPlayStreamType = AudioManager.STREAM_MUSIC;
        else if(1 == mUsePlayStreamType)
            mPlayStreamType = AudioManager.STREAM_NOTIFICATION;
        else if(2 == mUsePlayStreamType)
            mPlayStreamType = AudioManager.STREAM_SYSTEM;
        else if(3 == mUsePlayStreamType)
            mPlayStreamType = AudioManager.STREAM_RING;
        else if(4 == mUsePlayStreamType)
            mPlayStreamType = AudioManager.STREAM_ALARM;
        else if(5 == mUsePlayStreamType)
            mPlayStreamType = AudioManager.STREAM_VOICE_CALL;
        else if(6 == mUsePlayStreamType)
            mPlayStreamType = AudioManager.STREAM_DTMF;
        else if(7 == mUsePlayStreamType)
            mPlayStreamType = AudioManager.STREAM_MUSIC; // a player's default stream
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mMaxAMVol = mAudioManager.getStreamMaxVolume(mPlayStreamType);
        mMinAMVol = 0;
        mCurrAMVol = mAudioManager.getStreamVolume(mPlayStreamType);

        mMaxNaviVol = 1.0f;
        mMinNaviVol = 0.0f;
        // Navigation volume is the system level divided by the range. For example, level 9 of 15
        // gives 0.6.
        mCurrNaviVol = (float) mCurrAMVol / (mMaxAMVol - mMinAMVol) * (mMaxNaviVol - mMinNaviVol);

        // The stream type has to be set before a player is prepared, so it is applied right after
        // construction.
        mMainMediaPlayer = new MediaPlayer();
        mMainMediaPlayer.setAudioStreamType(mPlayStreamType);
        mMainMediaPlayer.setOnPreparedListener(mPrepareListener);
        mMainMediaPlayer.setOnCompletionListener(mCompleteListener);

        mSlaveMediaPlayer = new MediaPlayer();
        mSlaveMediaPlayer.setAudioStreamType(mPlayStreamType);
        mSlaveMediaPlayer.setOnPreparedListener(mPrepareListener);
        mSlaveMediaPlayer.setOnCompletionListener(mCompleteListener);

        mDallingCallBack = new DallingCallBack();
    }

    /**
     * Runs resetAudio on the UI thread through MainActivity.mUiHandler and waits up to 2 seconds
     * for it to finish. With no handler, nothing is posted and the call returns after the full
     * wait. On timeout, the posted reset can still run later.
     */
    public void resetNaviAudio(final int streamType) {
        Log.i("kldtest","streamType ==== "+streamType);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        if (MainActivity.mUiHandler != null) {
            MainActivity.mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    resetAudio(streamType);
                    countDownLatch.countDown();
                }
            });
        }
        try {
            countDownLatch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void resetAudio(int streamType)
    {
        // The index is stored even when it falls outside 0..7, though such a value leaves
        // mPlayStreamType unchanged.
        mUsePlayStreamType = streamType;
        //保存静音值到SharedPreferences中

        AppConfig.NaviAudio_mUsePlayStreamType=streamType;

        // Persisted under key PlayStreamType in the VolumeShare preferences; commit writes
        // synchronously.
        SharedPreferences share = mContext.getSharedPreferences("VolumeShare", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();//取得编辑器
        editor.putInt("PlayStreamType", mUsePlayStreamType);//以键值对的形式保存到xml文件
        editor.commit();//提交更改的内容

        if (mUsePlayStreamType == 0) {
            mPlayStreamType = AudioManager.STREAM_MUSIC; //媒体通道(多媒体 语音)
        } else if (1 == mUsePlayStreamType) {
            mPlayStreamType = AudioManager.STREAM_NOTIFICATION; //通知通道
        } else if (2 == mUsePlayStreamType) {
            mPlayStreamType = AudioManager.STREAM_SYSTEM; //滴声通道
        } else if (3 == mUsePlayStreamType) {
            mPlayStreamType = AudioManager.STREAM_RING; //铃声通道
        } else if (4 == mUsePlayStreamType) {
            mPlayStreamType = AudioManager.STREAM_ALARM;//闹钟通道
        } else if (5 == mUsePlayStreamType) {
            mPlayStreamType = AudioManager.STREAM_VOICE_CALL;//电话通道
        } else if (6 == mUsePlayStreamType) {  //警告音通道
            mPlayStreamType = AudioManager.STREAM_DTMF;
        } else if (7 == mUsePlayStreamType) {
            mPlayStreamType = AudioManager.STREAM_MUSIC; // a player's default stream
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // Volume range and current navigation volume are recomputed for the new stream, as in the
        // constructor.
        mMaxAMVol = mAudioManager.getStreamMaxVolume(mPlayStreamType);
        mMinAMVol = 0;
        mCurrAMVol = mAudioManager.getStreamVolume(mPlayStreamType);

        mMaxNaviVol = 1.0f;
        mMinNaviVol = 0.0f;
        mCurrNaviVol = (float) mCurrAMVol / (mMaxAMVol - mMinAMVol) * (mMaxNaviVol - mMinNaviVol);

        // The players are released and rebuilt because the stream type is set on each player
        // before it is prepared. Existing AudioTrack threads keep the stream they were built with.
        // playFile's lock keeps a play from using a released player.
        synchronized (mPlayFileSyn) {
            // A file that was playing is cut off here without the stop broadcast or the focus
            // release that stopPlayFile sends.
            if (null != mMainMediaPlayer) {
                mMainMediaPlayer.release();
                mMainMediaPlayer = null;
            }
            mMainMediaPlayer = new MediaPlayer();
            mMainMediaPlayer.setAudioStreamType(mPlayStreamType);
            mMainMediaPlayer.setOnPreparedListener(mPrepareListener);
            mMainMediaPlayer.setOnCompletionListener(mCompleteListener);

            if (null != mSlaveMediaPlayer) {
                mSlaveMediaPlayer.release();
                mSlaveMediaPlayer = null;
            }
            mSlaveMediaPlayer = new MediaPlayer();
            mSlaveMediaPlayer.setAudioStreamType(mPlayStreamType);
            mSlaveMediaPlayer.setOnPreparedListener(mPrepareListener);
            mSlaveMediaPlayer.setOnCompletionListener(mCompleteListener);
        }
    }

    /**
     * Stops the chosen MediaPlayer if it is playing, announces stop and releases focus, then
     * resets it to idle so playFile can set a new source. Returns 0 for a known ID whether or not
     * anything was playing, and -1 otherwise.
     */
    public int stopPlayFile(int PlayerID)
    {
        int ret = 0;
        synchronized (mPlayFileSyn)
        {
            MediaPlayer tmpPlayer = null;
            switch (PlayerID)
            {
                case MAIN_PLAYER_ID:
                {
                    tmpPlayer = mMainMediaPlayer;
                    break;
                }
                case SLAVE_PLAYER_ID:
                {
                    tmpPlayer = mSlaveMediaPlayer;
                    break;
                }
                default:
                    break;
            }

            if (null != tmpPlayer)
            {
                if (tmpPlayer.isPlaying())
                {
                    tmpPlayer.stop();
                    Intent i = new Intent("android.NaviOne.voiceprotocol");
                    i.putExtra("VOICEPROTOCOL", "stop");
                    mContext.sendBroadcast(i);
                    if (mCustomListener != null)
                    {
                        mAudioManager.abandonAudioFocus(mCustomListener);
                    }
                }
                tmpPlayer.reset();
                ret = 0;
            }
            else
            {
                ret = -1;
            }
        }
        return ret;
    }
    // 播放音频文件的方法，根据播放器编号选择主、从播放器并进行播放
    public int playFile(String mediaPath, int PlayerID)
    {
        // Returns 0 without playing while the dialling flag is set.
        int ret = 0;
        if(mDallingCallBack != null && mDallingCallBack.getDallingState() == true)
            return 0;

        // The lock stays held through the 100 ms pause and the synchronous prepare, so
        // stopPlayFile and resetAudio wait while a file loads.
        synchronized (mPlayFileSyn)
        {
            MediaPlayer tmpPlayer = null;
            switch (PlayerID)
            {
                case MAIN_PLAYER_ID:
                {
                    tmpPlayer = mMainMediaPlayer;
                    break;
                }
                case SLAVE_PLAYER_ID:
                {
                    tmpPlayer = mSlaveMediaPlayer;
                    break;
                }
                default:
                    break;
            }


            if (null != tmpPlayer) // 选择MediaPlayer
            {
                try
                {
                    if (tmpPlayer.isPlaying())//判断MediaPlayer是否在播放
                    {
                        tmpPlayer.stop();//停止MediaPlayer播放
                        Intent i = new Intent("android.NaviOne.voiceprotocol");
                        i.putExtra("VOICEPROTOCOL", "stop");
                        mContext.sendBroadcast(i);
                        if (mCustomListener != null)
                        {
                            mAudioManager.abandonAudioFocus(mCustomListener);
                        }
                        // Pause after cutting off the previous prompt, taken before the next one
                        // is loaded.
                        Thread.sleep(100);
                    }
                    // reset returns the player to the idle state, the only state in which
                    // setDataSource is accepted.
                    tmpPlayer.reset();//重置MediaPlayer
                    tmpPlayer.setDataSource(mediaPath);//设置MediaPlayer制定资源
                    // Synchronous: the file is read here, and mPrepareListener fires before start.
                    // A failure in reset, setDataSource, prepare or start makes the method return
                    // -1.
                    tmpPlayer.prepare();//MediaPlayer开始播放前的准备工作,可能不成功
                    tmpPlayer.start();//开始播放
                    ret = 0;
                }
                catch (Exception e1)
                {
                    ret = -1;
                }
            }
            else
            {
                ret = -1;
            }

        }
        return ret;
    }
    // 判断导航后台是否在播放
    public int isBackgrandPlaying()
    {
        int isplaying = 0;
        // With the flag constant false, this method returns 0 on every call.
        if (!DETECT_BACKGRAND_MUSIC)
            return 0;

        try {
            isplaying = mAudioManager.isMusicActive() ? 1 : 0;
            // When detection is enabled, a set dialling flag also makes it report 0.
            if (mDallingCallBack != null) {
                if (mDallingCallBack.getDallingState()== true)
                    return 0;
            }
        } catch (Exception e1) {

        }
        return isplaying;
    }

    // 利用AudioTrack模块播放本地音频文件的方法
    public int playBuf(int len, int playerID)
    {
        // Always returns 0: when dialling, when the thread for the ID is null, for an unknown ID,
        // and after starting a clip.
        if(mDallingCallBack != null && mDallingCallBack.getDallingState() == true)
            return 0;
        if (playerID == MAIN_PLAYER_ID)
        {
            if(mMainAudioTrackPlayer!=null) {

                // stopplay blocks until any clip on this thread has ended, so the new clip starts
                // from its header and does not pick up the old position.
                mMainAudioTrackPlayer.stopplay();
                mMainAudioTrackPlayer.startplay(len,playerID);

            }
        }
        else if (playerID == SLAVE_PLAYER_ID)
        {
            if(mSlaveAudioTrackPlayer!=null)
            {
                mSlaveAudioTrackPlayer.stopplay();
                mSlaveAudioTrackPlayer.startplay(len,playerID);

            }
        }
        return 0;
    }
    /**
     * 获得当前设置的音量值
     * @return
     */
    public float getVolume()
    {
        // Re-reads the system level on each call, so changes made outside this class show up. The
        // range is the one captured in the constructor or in resetAudio.
        mCurrAMVol = mAudioManager.getStreamVolume(mPlayStreamType);
        mCurrNaviVol = (float) mCurrAMVol / (mMaxAMVol - mMinAMVol) * (mMaxNaviVol - mMinNaviVol);
        return mCurrNaviVol;
    }
    /**
     * 获得当前设置的声道选择Type
     * @return
     */
    private native int GetVolumeType();

    //根据接收到的音量值的大小调节音量
    public int setVolume(float vol)
    {
        //表示设置的音量不是导航类型
        mNaviSetVolume = true;
        // mNaviSetVolume is raised first so the receiver skips the next volume-change broadcast.
        // Only types 3 and 4 act; any other value changes nothing. Type 3 sets each MediaPlayer's
        // own gain, capped at 1.0, and leaves the system level untouched.
        int Type = GetVolumeType();
        if(Type == 3)//当前声道是媒体通道
        {
            mMainMediaPlayer.setVolume(vol<mMaxNaviVol?vol:mMaxNaviVol, vol<mMaxNaviVol?vol:mMaxNaviVol);
            mSlaveMediaPlayer.setVolume(vol<mMaxNaviVol?vol:mMaxNaviVol, vol<mMaxNaviVol?vol:mMaxNaviVol);
        }
        else if(Type == 4)//当前声道不是媒体通道
        {

            // Type 4 converts to a system level with rounding. For example, 0.5 on a 0..15 range
            // gives 7.5 + 0.5, which truncates to 8.
            mCurrNaviVol = vol<mMaxNaviVol?vol:mMaxNaviVol;
            mCurrAMVol = (int)(mCurrNaviVol / (mMaxNaviVol - mMinNaviVol) * (mMaxAMVol - mMinAMVol) + 0.5);

            mAudioManager.setStreamVolume(mPlayStreamType, mCurrAMVol, 0); // last number is set's audio flags

            // Other components learn the new level from this broadcast. It carries the stream
            // index, not the AudioManager constant, together with the level.
            Intent intent = new Intent("android.NaviOne.SetSystemVolume");
            intent.putExtra("Stream", mUsePlayStreamType);
            intent.putExtra("Volume", mCurrAMVol);
            mContext.sendBroadcast(intent);
        }

        return 0;
    }

    /**
     * For each live thread, stopplay ends its clip, cancelAudioTrackThreadRun ends its outer loop,
     * and join waits for it, which can take up to one 50 ms idle sleep. This order matters because
     * the outer loop only checks its flag between clips. The AudioTracks are not released here.
     */
    void destroyAudioTrackPlayer()
    {
        if(mMainAudioTrackPlayer!=null) {
            if(mMainAudioTrackPlayer.isAlive()){
                mMainAudioTrackPlayer.stopplay();
                mMainAudioTrackPlayer.cancelAudioTrackThreadRun();
                try {
                    mMainAudioTrackPlayer.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if(mSlaveAudioTrackPlayer!=null){
            if(mSlaveAudioTrackPlayer.isAlive()){
                mSlaveAudioTrackPlayer.stopplay();
                mSlaveAudioTrackPlayer.cancelAudioTrackThreadRun();
                try {
                    mSlaveAudioTrackPlayer.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //View the playerType, 0:MediaPlayer	1:AudioTrack
    int getPlayerType()
    {
        return 0;
    }

    // 释放AudioTrack和MediaPlayer
    void freeReference()
    {
        // Releases both MediaPlayers and drops every reference, including the context. A later
        // call that uses mContext or mAudioManager fails with a NullPointerException, so this must
        // be the last call. The PCMAudioTrack threads are only dereferenced, not stopped.
        if(null != mMainMediaPlayer)
            mMainMediaPlayer.release();

        if(null != mSlaveMediaPlayer)
            mSlaveMediaPlayer.release();

        if(mVolumeChangedReceiver != null)
        {
            mContext.unregisterReceiver(mVolumeChangedReceiver);
            mVolumeChangedReceiver = null;
        }
        mAudioManager = null;
        mMainMediaPlayer = null;
        mSlaveMediaPlayer = null;
        mMainAudioTrackPlayer = null;
        mSlaveAudioTrackPlayer = null;
        mMainMaxVoiceBuf = null;
        mSlaveMaxVoiceBuf = null;
        mContext = null;
    }

    public native int InitFieldAndMethod();

    //当PE810电话设置系统音量时广播接收器，用于只设置改变程序内导航音量
    public class VolumeChangedReceiver extends BroadcastReceiver
    {
        /**
         * Framework action and extras sent when a stream volume changes; -1 below marks a missing
         * extra.
         */
        public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
        public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
        public static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
        public static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(VOLUME_CHANGED_ACTION))
            {
                // The first broadcast after setVolume is taken as the echo of that call and only
                // clears the flag. Later broadcasts are handled.
                if (false == mNaviSetVolume)
                {
                    int StreamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
                    int StreamValue = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, -1);
                    int PrevStreamValue = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, -1);
                    if (-1 != StreamType && -1 != StreamValue && -1 != PrevStreamValue)
                    {
                        // Only real changes on the navigation stream are reported. The message
                        // goes from the app thread ID to the main thread ID with no payload.
                        if (StreamType == mPlayStreamType && StreamValue != PrevStreamValue)
                        {
                            // 通知更新音量
                            mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_VOLUME_CHANGED,
                                    mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
                        }
                    }
                }
                else
                {
                    mNaviSetVolume = false;
                }
            }
        }
    }
}
