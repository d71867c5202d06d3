/*
 * Holds the app's sounds as static fields: background and one-shot clips in MediaPlayer wrappers,
 * and a short touch effect in a SoundPool. preloadAll must run first; it records the context,
 * frees any earlier players, then builds every player and the pool. The wrappers check
 * PrefDAO.getSoundEnabled before starting playback. When a player call throws, they rebuild
 * everything through preloadAll, which replaces the static fields, so callers should read the
 * fields again rather than keep old wrapper references.
 */
package tw.talrolor.NekonekoWars.db;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import tw.talrolor.NekonekoWars.R;

/**
 * 効果音、ＢＧＭ再生
 */
public class Sound {
    public static _MP home     = null;//　ＨＯＭＥ
    public static _MP battle   = null;//　バトル画面
    public static _MP boss     = null;//　ボス戦
    public static _MP boss_voice = null;//　ボスボイス
    public static _MP end = null;//　終了
    public static _MP ko    = null;//　ＫＯ
    public static _MP miss     = null;//　ミス
    public static _MP recovery = null;//　回復
    public static _SP touch = null;//　タッチ
    public static _MP piyo01    = null;//　piyo攻撃1　 
    public static _MP piyo02    = null;//　piyo攻撃2　 
    public static _MP bird    = null;//　鳥攻撃　 
	//ＢＧＭ再生・効果音再生のＣｏｎｔｅｘｔ
    private static Context sContext = null;
    //ＳＥ再生に使用するＳｏｕｎｄＰｏｏｌ
    public static SoundPool SP = null;

	/*
	 * リソースに定義したすべての音声データを使用可能化する
	 */
    public static void preloadAll(Context context) {
    	// Kept for the error paths in _MP and _SP, which reload with it; they skip the reload
    	// while it is still null.
    	sContext = context;
    	// Calling this again releases the old players and pool before replacing them.
    	releaseAll();

    	//ＳＥ用のＳｏｕｎｄＰｏｏｌを生成  
    	SP = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

    	// MediaPlayer.create builds a separate player for each raw resource, so each track can be
    	// started, paused and sought on its own.
    	home     = new _MP(MediaPlayer.create(context, R.raw.home));
    	battle     = new _MP(MediaPlayer.create(context, R.raw.battle));
    	boss   = new _MP(MediaPlayer.create(context, R.raw.piyo_boss));
    	boss_voice   = new _MP(MediaPlayer.create(context, R.raw.boss_voice));
    	end   = new _MP(MediaPlayer.create(context, R.raw.end));
    	piyo01   = new _MP(MediaPlayer.create(context, R.raw.piyo_attack01));
    	piyo02   = new _MP(MediaPlayer.create(context, R.raw.piyo_attack02));
    	bird   = new _MP(MediaPlayer.create(context, R.raw.enemy_attack));
    	ko    = new _MP(MediaPlayer.create(context, R.raw.ko));
    	recovery = new _MP(MediaPlayer.create(context, R.raw.recovery));
    	miss     = new _MP(MediaPlayer.create(context, R.raw.miss));
    	
    	// Only the four background tracks loop; the attack, KO, recovery, miss and voice clips
    	// play once per start.
    	home.getMP().setLooping(true);
    	battle.getMP().setLooping(true);
    	boss.getMP().setLooping(true);
    	end.getMP().setLooping(true);
    	
    	home.getMP().setVolume(0.4f, 0.4f);
    	battle.getMP().setVolume(0.4f, 0.4f);
    	// Only the boss track plays at full volume. boss_voice gets no setVolume call and keeps
    	// the player's default level.
    	boss.getMP().setVolume(1.0f, 1.0f);
    	end.getMP().setVolume(0.4f, 0.4f);
    	piyo01.getMP().setVolume(0.4f, 0.4f);
    	piyo02.getMP().setVolume(0.4f, 0.4f);
    	bird.getMP().setVolume(0.4f, 0.4f);
    	ko.getMP().setVolume(0.4f, 0.4f);
    	recovery.getMP().setVolume(0.4f, 0.4f);
    	miss.getMP().setVolume(0.4f, 0.4f);
    	
        // SP.load returns a sound ID, not a stream ID; _SP.play turns it into a stream ID each
        // time it plays.
        touch = new _SP(SP.load(context, R.raw.touch, 1));
    }

	/*
	 * このアプリで使用しているすべての音声データ関連を開放する
	 */
    public static void releaseAll() {
    	// Each release has its own try, so one failure does not stop the rest from being freed.
    	// This also covers a null field on the first call, before anything has been loaded.
    	try{
    		home.release();
    	}catch(Exception e){}
    	
    	try{
    		battle.release();
    	}catch(Exception e){}
    	
    	try{
    		boss.release();
    	}catch(Exception e){}
    	
    	try{
    		boss_voice.release();
    	}catch(Exception e){}
    	
    	try{
    		end.release();
    	}catch(Exception e){}
    	
    	try{
	    	  piyo01.release();
	  }catch(Exception e){}
	  
	  	try{
		    piyo02.release();
	  }catch(Exception e){}
	  
	  	try{
		    bird.release();
	  }catch(Exception e){}
	  
	  	try{
		    ko.release();
	  }catch(Exception e){}
	  
	  	try{
		    recovery.release();
	  }catch(Exception e){}
	  
	  	try{
		    miss.release();
	  }catch(Exception e){}
	  
	  	try{
		    SP.release();
	  }catch(Exception e){}
	  
	  	// The fields are nulled so that no released wrapper stays reachable through them.
	  	home = null;
	  	battle = null;
	  	boss = null;
	  	boss_voice = null;
	  	end = null;
	  	piyo01 = null;
	  	piyo02 = null;
	  	bird = null;
	  	ko = null;
	  	recovery = null;
	  	miss = null;
    }

	/*
	 * ＭｅｄｉａＰｌａｙｅｒを保持するクラス
	 */
    public final static class _MP {
    	public MediaPlayer _mp;

    	public _MP(MediaPlayer mp) {
    		_mp = mp;
    	}
    	
    	public void start() {
    		// Only start checks the sound setting; stop, reset, pause and seekTo act regardless of
    		// it.
    		if (!PrefDAO.getSoundEnabled(sContext)) return;
    		try {
    			_mp.start();
    		} catch (Exception e) {
    			e.printStackTrace();
    			// The recovery reloads every sound, and this wrapper's player may be released as
    			// part of it. Later playback goes through the new static fields, not through this
    			// instance.
    			if (sContext != null) preloadAll(sContext);
    		}
    	}

    	public void stop() {
    		try {
    			_mp.stop();
    		} catch (Exception e) {
    			e.printStackTrace();
    			if (sContext != null) preloadAll(sContext);
    		}
    	}

    	public void reset() {
    		try {
    			_mp.reset();
    		} catch (Exception e) {
    			e.printStackTrace();
    			if (sContext != null) preloadAll(sContext);
    		}
    	}

    	public void pause() {
    		try {
    			_mp.pause();
    		} catch (Exception e) {
    			e.printStackTrace();
    			if (sContext != null) preloadAll(sContext);
    		}
    	}

    	public void seekTo(final int msec) {
    		try {
    			_mp.seekTo(msec);
    		} catch (Exception e) {
    			e.printStackTrace();
    			if (sContext != null) preloadAll(sContext);
    		}
    	}

    	public void release() {
    		try {
    			_mp.release();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		// After this, any further call on the wrapper throws on the null player, and if a
    		// context is set it triggers a full reload.
    		_mp = null;
    	}
    	
    	public MediaPlayer getMP(){
    		return _mp;
    	}
    }

	/*
	 * ＳｏｕｎｄＰｏｏｌで再生する効果音データを保持するクラス
	 * playの戻り値（ストリームのＩＤ）をｐｌａｙＦａｄｅまたは
	 * pauseに引数として渡すことによって再生をコントロールします
	 */
   public final static class _SP {
	   private int mSoundId;

	   public _SP(int soundId) {
		   mSoundId = soundId;
	   }

	   /*
	    * 再生：ストリームＩＤを返す（失敗時・サウンド無効時は0）
	    */
	   public int play() {
		   int streamID = 0;
		   if (!PrefDAO.getSoundEnabled(sContext)) return streamID;
		   try {
			   // Plays at full left and right volume, priority 1, no loop, normal rate. SoundPool
			   // returns 0 when it could not start a stream.
			   streamID = SP.play(mSoundId, 1.0f, 1.0f, 1, 0, 1.0f);// ループしないのでloop=0
		   } catch (Exception e) {
			   e.printStackTrace();
			   if (sContext != null) preloadAll(sContext);// 例外時は再ロード
		   }
		   return streamID;
	   }

	   /*
	    * ｖｏｌｕｍｅをじわじわ下げつつ最終的にポーズ＝完全停止する
	    * 引数にはplayの戻り値（StreamID）を渡す
	    */
	   public int playFade(final int streamId) {
		   final float DEC = 2.0f;// １回で下げるﾎﾞﾘｭｰﾑ値
		   if (!PrefDAO.getSoundEnabled(sContext)) return 0;
		   try {
			   // Five steps lower the volume through 0.8, 0.6, 0.4, 0.2 and 0.0: at step 5, (10 -
			   // 5*2)/10 = 0. Each step sleeps 50 ms, so the caller's thread blocks for about 250
			   // ms before the stream is paused.
			   for (float volume = 1.0f; volume <= 5.0f; volume += 1.0f) {
				   SP.setVolume(streamId, (10 - volume * DEC) / 10, (10 - volume * DEC) / 10);
				   Thread.sleep(50L);
			   }

			   // 完全無音になった＝鳴らしてるストリームを完全停止
			   SP.pause(streamId);
		   } catch (Exception e) {
			   e.printStackTrace();
			   if (sContext != null) preloadAll(sContext);
		   }
		   // Returns 0 whether or not the fade ran.
		   return 0;
	   }
	   public void pause(final int streamId) {
		   // Unlike _MP.pause, this pause is skipped when sound is disabled.
		   if (!PrefDAO.getSoundEnabled(sContext)) return;
		   try {
			   SP.pause(streamId);
		   } catch (Exception e) {
			   e.printStackTrace();
			   if (sContext != null) preloadAll(sContext);
		   }
	   }
   }
}
