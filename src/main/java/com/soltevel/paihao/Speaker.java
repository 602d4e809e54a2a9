/*
 * Builds a spoken queue-call announcement from short MP3 clips under assets voice/<voice>, joins
 * the clips into one cache file on a background thread, and plays that file on the main looper
 * with MediaPlayer, repeating it after a gap. setVoice fills the clip-name set that buildTokens
 * uses to choose between whole-phrase clips and digit-by-digit clips. announceRepeat resets state
 * and calls playTokens, which hands off to playFile; each finished play goes through
 * finishSegment, which either schedules a repeat or calls stop. The playing flag, lastTokens,
 * lastFile and repeatLeft are shared across these steps, and lastTokens is compared by reference
 * to drop results from a replaced announcement. If joining or playing the file fails, the clips
 * are played one at a time instead.
 */
package com.soltevel.paihao;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 叫号语音：
 * v_qing + v_l_A～Z + v_d_0～9(&v_haoke) + v_guke_dao + v_table_N
 * 可重复播报、间隔毫秒；声音小则自动抬音量。
 */
public class Speaker {

    private final Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    private boolean playing = false;
    private String voiceDir = "xiaoxiao";
    private float speed = 1.0f;
    /**
     * Clip names for the current voice with ".mp3" removed, so buildTokens can check whether an
     * optional clip exists.
     */
    private final Set<String> files = new HashSet<>();

    // 重复播报
    private int repeatLeft = 0;
    private long gapMs = 0;
    private List<String> lastTokens;
    private File lastFile;
    /**
     * Counter whose parity picks the cache file slot for each announcement.
     */
    private int slotNo = 0;

    public Speaker(Context ctx) {
        // Only the application context is kept, so a Speaker does not hold on to the caller's
        // Activity.
        this.ctx = ctx.getApplicationContext();
        setVoice("xiaoxiao","normal");
    }

    /**
     * An unknown or empty voice falls back to the "xiaoxiao" folder. Any speed label other than
     * "slow" (0.9) or "fast" (1.12) gives normal speed 1.0.
     */
    public void setVoice(String voice, String speedLabel) {
        if (voice==null||voice.isEmpty()) voice="xiaoxiao";
        boolean ok=false;
        try{
            for(String v: ctx.getAssets().list("voice")){ if(v.equals(voice)){ok=true;break;} }
            if(!ok) voice="xiaoxiao";
            files.clear();
            for(String n: ctx.getAssets().list("voice/"+voice)) files.add(n.replace(".mp3",""));
            voiceDir=voice;
        }catch(Exception e){ voiceDir="xiaoxiao"; }
        if("slow".equals(speedLabel)) speed=0.9f;
        else if("fast".equals(speedLabel)) speed=1.12f;
        else speed=1.0f;
    }
    public String getVoiceDir(){ return voiceDir; }

    public void announce(String content, int table) {
        announceRepeat(content, table, 1, 0);
    }

    /** 可重复播报 times 次，每次间隔 intervalMs */
    public void announceRepeat(String content, int table, int times, long intervalMs) {
        List<String> tokens = buildTokens(content, table);
        int t = Math.max(1, times);
        // Drops repeats and posts still pending from the previous announcement before its player
        // is released.
        handler.removeCallbacksAndMessages(null);
        releaseCurrent();
        playing = true;
        ensureVolume();
        // The first play counts as one of the times, so times=3 leaves 2 repeats.
        this.repeatLeft = t - 1;
        this.gapMs = Math.max(0, intervalMs);
        this.lastTokens = tokens;
        this.lastFile = null;
        // Slots alternate 1, 2, 1 as slotNo goes 0, 1, 2, so consecutive announcements are written
        // to different files.
        int slot = (slotNo++ % 2) + 1;
        playTokens(tokens, slot);
    }

    /**
     * Example: content "a12", table 5, with no v_qa_A, v_num_012 or v_table_5 clip, gives v_qing,
     * v_l_A, v_d_1, v_d_2, v_haoke, v_guke_dao, v_d_5, v_zhuo.
     */
    private List<String> buildTokens(String content, int table) {
        List<String> seq = new ArrayList<>();
        // 首字母 / 数字
        String letter = null;
        int nameNum = -1;
        if(content!=null && content.length()>0){
            String f = content.substring(0,1).toUpperCase(Locale.CHINA);
            if(f.charAt(0)>='A'&&f.charAt(0)<='Z') letter=f;
            StringBuilder dig = new StringBuilder();
            for(char c: content.toCharArray()) if(c>='0'&&c<='9') dig.append(c);
            // No digits or too many for an int makes parsing fail, leaving -1 so the
            // digit-by-digit path is used.
            try{ nameNum = Integer.parseInt(dig.toString()); }catch(Exception ignored){}
        }
        // 起始
        if(letter!=null && files.contains("v_qa_"+letter)) seq.add("v_qa_"+letter);
        else {
            seq.add("v_qing");
            if(letter!=null) seq.add("v_l_"+letter);
        }
        // 号码（v_num_NNN 或逐数字）
        boolean usedNum = false;
        // A number of 0 also skips the whole-number clip.
        if(nameNum>0){
            // Pads to three digits, so 7 looks for v_num_007, while 1234 stays v_num_1234.
            String fn = String.format(Locale.CHINA,"v_num_%03d", nameNum);
            if(files.contains(fn)){ seq.add(fn); usedNum=true; }
        }
        if(!usedNum){
            StringBuilder dig = new StringBuilder();
            if(content!=null) for(char c: content.toCharArray()) if(c>='0'&&c<='9') dig.append(c);
            // Content with no digits is read out as a single zero.
            if(dig.length()==0) dig.append('0');
            for(char c: dig.toString().toCharArray()) seq.add("v_d_"+c);
            seq.add("v_haoke");
        }
        // 顾客到
        seq.add("v_guke_dao");
        // 桌号
        if(files.contains("v_table_"+table)) seq.add("v_table_"+table);
        else {
            // Only digit characters are voiced, so a negative table drops its minus sign.
            for(char c: String.valueOf(table).toCharArray())
                if(c>='0'&&c<='9') seq.add("v_d_"+c);
            seq.add("v_zhuo");
        }
        return seq;
    }

    private void ensureVolume(){
        try{
            AudioManager am=(AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
            int max=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur=am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: with max 15 the threshold is 9, so volume 8 is raised to 15 and volume 9 is
            // left unchanged.
            if(max>0 && cur < max*0.6){
                am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            }
        }catch(Exception ignored){}
    }

    private synchronized void playTokens(final List<String> tokens, final int slot) {
        // 先合成到文件，再 MediaPlayer 播放
        new Thread(new Runnable(){ public void run(){
            final File out = new File(ctx.getCacheDir(), "announce_"+slot+".mp3");
            try{
                // Overwrites the slot file. A missing clip throws here and sends the whole
                // announcement to the sequential fallback.
                try(OutputStream os = new FileOutputStream(out, false)){
                    byte[] buf = new byte[8192];
                    for(String t: tokens){
                        try(InputStream in = ctx.getAssets().open("voice/"+voiceDir+"/"+t+".mp3")){
                            int n;
                            while((n=in.read(buf))>0) os.write(buf,0,n);
                        }
                    }
                }
                handler.post(new Runnable(){ public void run(){
                    // A later announcement has replaced this one while it was written: not played.
                    if(tokens!=lastTokens) return;
                    lastFile = out;
                    playFile(out);
                }});
            }catch(Exception e){
                // 合成失败，退化为顺序播放
                handler.post(new Runnable(){ public void run(){
                    if(tokens!=lastTokens) return;
                    playSequentialFallback(tokens);
                }});
            }
        }}).start();
    }

    private void playFile(final File f){
        // stop() may have run while the file was being written, so nothing is played then.
        if(!playing) return;
        try{
            mp = new MediaPlayer();
            FileInputStream fis = new FileInputStream(f);
            mp.setDataSource(fis.getFD());
            fis.close();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer m){ finishSegment(); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                public boolean onError(MediaPlayer m,int w,int e){ releaseCurrent(); return false; }
            });
            mp.prepare();
            // Playback speed is set only on API 23 and later and only when it differs from 1.0.
            // The fallback path plays every clip at normal speed.
            if(Build.VERSION.SDK_INT>=23 && Math.abs(speed-1.0f)>0.01f){
                try{ PlaybackParams pp = mp.getPlaybackParams(); pp.setSpeed(speed); mp.setPlaybackParams(pp); }catch(Exception ignored){}
            }
            mp.start();
        }catch(Exception e){
            // 播放失败，退化为顺序播放
            releaseCurrent();
            playSequentialFallback(lastTokens);
        }
    }

    /**
     * Runs when a full pass ends, whether from a joined file or from the last clip of the
     * fallback.
     */
    private void finishSegment(){
        releaseCurrent();
        if(!playing) return;
        if(repeatLeft>0){
            repeatLeft--;
            handler.postDelayed(new Runnable(){ public void run(){
                if(!playing) return;
                // lastFile is null when the fallback path played, so the repeat replays the clips
                // one by one.
                if(lastFile!=null && lastFile.exists()) playFile(lastFile);
                else if(lastTokens!=null) playSequentialFallback(lastTokens);
            }}, gapMs);
        } else {
            stop();
        }
    }

    private void playSequentialFallback(final List<String> tokens){
        if(!playing) return;
        // An empty list means every clip has played, so it goes through the same repeat logic as a
        // joined file.
        if(tokens.isEmpty()){ finishSegment(); return; }
        String t = tokens.get(0);
        try{
            AssetFileDescriptor afd = ctx.getAssets().openFd("voice/"+voiceDir+"/"+t+".mp3");
            mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer m){
                    releaseCurrent();
                    handler.post(new Runnable(){ public void run(){
                        if(!playing) return;
                        // Each clip gets its own MediaPlayer. The rest of the list is played next,
                        // posted so it starts after this completion callback returns.
                        playSequentialFallback(tokens.subList(1, tokens.size()));
                    }});
                }
            });
            mp.prepare(); mp.start();
        }catch(Exception e){ releaseCurrent(); playing=false; }
    }

    private void releaseCurrent(){
        if(mp!=null){ try{ mp.release(); }catch(Exception ignored){} mp=null; }
    }

    public synchronized void stop(){
        // Clearing playing also blocks a background write that finishes later, because playFile
        // checks the flag.
        playing=false; repeatLeft=0; lastFile=null;
        handler.removeCallbacksAndMessages(null);
        releaseCurrent();
    }

    public void shutdown(){ stop(); }
}
