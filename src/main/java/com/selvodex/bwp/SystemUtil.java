/*
 * Estimates current CPU load as a whole percentage from Linux kernel files. GetCpu takes the
 * busy-tick rate from GetStat over /proc/stat and scales it by GetHzTime, the time-weighted share
 * of the top clock frequency, which GetHzTimeNo and SetHzTimeData read from each core's cpufreq
 * stats. Both halves keep static state between calls (the last tick total and second, the last
 * time spent at each frequency). Each call therefore measures the interval since the previous
 * call, and callers on several threads would share that state.
 */
package com.selvodex.bwp;

import java.io.RandomAccessFile;
import java.util.Calendar;

public class SystemUtil {
	private static long cpuTime = 0;
	private static long realTime = 0;
	private static final int MAXHZNO = 32;
	/**
	 * Parallel arrays indexed by entry: the frequency, its summed time at the previous call, and
	 * its time at this call.
	 */
	private static long mHz[] = new long[MAXHZNO];
	private static long mHzOTime[] = new long[MAXHZNO];
	private static long mHzNTime[] = new long[MAXHZNO];
	private static int mHzNo = 0;
	private static long mMaxHz = 0;

	private static float GetStat(){
		try {
			long allTime=0;
			int cores=0;
			long nowSecond = Calendar.getInstance().getTimeInMillis() / 1000;
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String line = "";
			long basetime = 0;
			try {
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split(" +");
					// The aggregate cpu line sums fields 1 to 3 (user, nice and system ticks), and
					// each cpuN line counts one core.
					if(parts[0].equalsIgnoreCase("cpu") && 5<=parts.length ) allTime = Long.parseLong(parts[1]) + Long.parseLong(parts[2]) + Long.parseLong(parts[3]);
					else if(parts[0].startsWith("cpu")) cores++;
					if(parts[0].equalsIgnoreCase("btime") && 2<=parts.length ) basetime =  Long.parseLong(parts[1]); 
				}
			} catch (Exception e) {
			}
			try {
				reader.close();
			} catch (Exception e) {
			}
			if(allTime==0)return -1;
			// On the first call the previous second is seeded with btime, so the first rate covers
			// the time since boot.
			if(realTime==0 && 0<basetime)realTime=basetime;
			float val = 0;
			// Rate is the tick change over whole seconds and cores, so 300 ticks over 3 s on 2
			// cores gives 0.01*300/3/2 = 0.5. A call within the same second gives 0 and still uses
			// up those ticks.
			if(0<realTime && realTime<nowSecond)val=0.01f*(allTime - cpuTime) / (nowSecond-realTime) / Math.max(cores, 1);
			if(val<0)val = 0;
			if(1<val)val = 1;
			cpuTime = allTime;
			realTime = nowSecond;
			return val;
		} catch (Exception e) {
		}
		return -1;
	}
	
	private static boolean SetHzTimeData(long hz,long time){
		for(int i=0;i<mHzNo;i++){
			if(mHz[i]==hz){
				mHzNTime[i]+=time;
				return true;
			}
		}
		// A new frequency is appended only while fewer than 32 are held; otherwise its time is
		// dropped and false returned.
		if(mHzNo<MAXHZNO){
			if(mMaxHz<hz)mMaxHz=hz;
			mHz[mHzNo]=hz;
			mHzNTime[mHzNo]=time;
			mHzOTime[mHzNo]=0;
			mHzNo++;
			return true;
		}
		return false;
	}
	
	private static boolean GetHzTimeNo(int n) {
		try {
			RandomAccessFile reader = new RandomAccessFile(
					"/sys/devices/system/cpu/cpu"+n+"/cpufreq/stats/time_in_state", "r");
			String line = "";
			try {
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split(" +");
					if(parts.length<2)break;
					SetHzTimeData(Long.parseLong(parts[0]),Long.parseLong(parts[1]));
				}
			} catch (Exception e) {
			}
			try {
				reader.close();
			} catch (Exception e) {
			}
			// True once the file opens, even if parsing stopped early; false ends the per-core
			// loop in GetHzTime.
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	private static float GetHzTime(){
		for(int j=0;j<mHzNo;j++){
			mHzNTime[j]=0;
		}
		// 読めるCPUがなくなるまで周波数ごとの時間を集計する
		for(int i=0;GetHzTimeNo(i);i++){
		}
		// With no frequency data the load is left unscaled.
		if(mHzNo==0 || mMaxHz==0)return 1.0f;
		
		long tsatus=0;
		long twatch=0;
		float ttime=0;
		// Weights the time since the last call by each frequency's share of the top one: 100 units
		// at 1000 and 100 at 2000, with 2000 as top, give (50+100)/200 = 0.75.
		for(int j=0;j<mHzNo;j++){
			ttime = mHzNTime[j]-mHzOTime[j];
			tsatus+= mHz[j]*ttime/mMaxHz;
			twatch+=ttime;
			mHzOTime[j]=mHzNTime[j];
		}
		float per=1.0f * tsatus / twatch;
		if(twatch==0)per = 1.0f;
		if(1<per)per=1.0f;
		return per;
	}

	public static int GetCpu(){
		float a = GetStat();
		if(a<0)return -1;
		// Rounds to the nearest percent: 0.5 * 0.75 * 100 + 0.5 = 38.
		a = a * GetHzTime() * 100.0f;
		a = a + 0.5f;
		return (int)a;
	}
}
