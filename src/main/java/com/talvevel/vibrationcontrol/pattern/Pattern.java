package com.talvevel.vibrationcontrol.pattern;

import android.content.Context;
import android.os.Vibrator;

import com.talvevel.vibrationcontrol.storage.Persistable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main class describing a vibration pattern.
 * This class simply specifies a pattern that can repeat and have an optional name.
 */
public class Pattern implements Persistable {
	
	private static final long serialVersionUID = 20120810L;
	/**
	 * Used as the gap between vibrations when the text gives none, and as the fallback repeat
	 * pause.
	 */
	private static final long defaultPauseFromText = 250; //Default pause used when none is given

	/**
	 * Splits on runs of non-digits. Examples: "100,300" with includesPause gives [100,300];
	 * without it gives [100,250,300,250], or [250,100,250,300] when it starts with a pause. Null
	 * gives []. A part that does not parse, such as the empty one before a leading separator,
	 * leaves 0.
	 */
	public static long[] convert(String pattern, boolean includesPause, boolean startsWithPause) {
		
		long[] result;
		
		if (pattern == null) 
			result = new long[0];
		else {
			String[] parts = pattern.split("[^\\d]+");
			result = new long[includesPause ? parts.length : parts.length * 2];
			for (int i = 0; i < parts.length; i++) {
				try {
					if (includesPause)
						result[i] = Long.parseLong( parts[i] );
					else {
						if (startsWithPause)
							result[i * 2 + 1] =  Long.parseLong( parts[i] );
						else
							result[i * 2] =  Long.parseLong( parts[i] );
					}
				}
				catch (NumberFormatException e) {}
			}
			
			if (!includesPause) {
				for (int i = startsWithPause ? 0 : 1; i < result.length; i += 2) {
					result[i] = defaultPauseFromText;
				}
			}
		}
		
		return result;
	}
	
	long[] pattern; //vibrate no vibrate vibrate...
	int repeat = 1;
	Long repeatPause;
	String name = "";
	/**
	 * Not stored; getCompletePattern rebuilds it on demand.
	 */
	transient long[] completePattern; 
	
	public Pattern() {
		super();
		// A single 0; odd length, so the repeat pause becomes the 250 default.
		this.pattern = new long[1];
		updateCompletePattern();
	}
	
	/**
	 * @param pattern The string representation of the pattern
	 */
	public Pattern(String pattern, boolean includesPause) {
		super();
		this.pattern = convert(pattern, includesPause, false);
		updateCompletePattern();
	}


	public Pattern(long[] pattern) {
		super();
		this.pattern = pattern;
		updateCompletePattern();
	}
	
	public Pattern(long[] pattern, int repeat) {
		super();
		this.pattern = pattern;
		this.repeat = repeat;
		updateCompletePattern();
	}
	
	public Pattern(long[] pattern, int repeat, String name) {
		super();
		this.pattern = pattern;
		this.name = name;
		this.repeat = repeat;
		updateCompletePattern();
	}

	public Pattern(long[] pattern, String name) {
		super();
		this.pattern = pattern;
		this.name = name;
		updateCompletePattern();
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pattern))
			return false;
		
		Pattern p = (Pattern) o;
		// Compares the expanded timelines, so the name does not matter.
		return Arrays.equals(p.getCompletePattern(), getCompletePattern()); 
	}
	
	public long[] getCompletePattern() {
		if (completePattern == null)
			updateCompletePattern();
		return completePattern;
	}
	
	public String getName() {
		return name;
	}
	
	public long[] getPattern() {
		return pattern;
	}
	
	public String getPatternDescription() {
		
		// Normalise first so repeatPause is set and any trailing pause is gone. Example:
		// [100,50,100], repeat 2, pause 250 gives "2 x 100,50,100 (250)".
		fixPatternPause();
		
		StringBuilder b = new StringBuilder();
				
		if (repeat > 1)
			b.append(repeat + " x ");
		
		for (long l: pattern) {
			b.append(l);
			b.append(",");
		}
		if (b.length() > 0)
			b.deleteCharAt(b.length() - 1);
		
		if (repeat > 1)
			b.append(" (" + repeatPause + ")");
		
		return b.toString();
	}
	
	public long getPause() {
		if (repeatPause == null)
			fixPatternPause();
		
		return repeatPause;
	}
	
	public int getRepeat() {
		return repeat;
	}
	
	public long getPatternTime() {
		long totalPatternTime = 0;
		
		for (long l: getPattern())
			totalPatternTime += l;
		
		return totalPatternTime;
	}
	
	public long getTotalTime() {
		
		fixPatternPause();

		// Excludes the leading 0 and the pause after the last repeat. Example: [100,50,100],
		// repeat 3, pause 400 gives 3*250 + 2*400 = 1550.
		return getRepeat() * getPatternTime() + (getRepeat() - 1) * repeatPause;		
	}
	
	@Override
	public int hashCode() {
		return getPattern() == null ? 0 : Arrays.hashCode(getCompletePattern());
	}
	
	@Override
	public void onLoad(Context context) {
		//Nothing to provide
	}

	@Override
	public void onSave(Context context) {
		//Nothing to provide
	}
	
	public void setName(String name) {
		// An empty name is stored as null; toString treats both alike.
		if (name != null && name.length() > 0)
		 	this.name = name;
		else
			this.name = null;
	}
	
	public void setPattern(long[] pattern) {
		this.pattern = pattern;
		updateCompletePattern();
	}
	
	public void setRepeat(int repeat) {
		this.repeat = repeat;
		updateCompletePattern();
	}
	
	public void setRepeatPause(long repeatPause) {
		// Normalise first so an even-length pattern loses its trailing pause before the given
		// value replaces it.
		fixPatternPause();
		this.repeatPause = repeatPause;
		updateCompletePattern();
	}
	
	@Override
	public String toString() {
		return getName() == null || getName().length() <= 0 ?
				getPatternDescription() :
					getName() + ": " + getPatternDescription();		
	}
	
	/**
	 * Tests this pattern on the handset
	 */
	@Deprecated
	public void vibrate(Context context) {
		
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// -1 plays once, because the repetitions are already expanded.
		v.vibrate(getCompletePattern(), -1);
	}
	/**
	 * Used to create a copy of the pattern
	 */
	public Pattern copy() {
		Pattern result = new Pattern(this.pattern);
		// Goes through the setters, so an empty name becomes null and the complete pattern is
		// rebuilt.
		result.setName(this.name);
		result.setRepeat(this.repeat);
		result.setRepeatPause(this.repeatPause);
		return result;
	}
	
	//Rebuilds the complete pattern: a leading 0, then each repetition followed by the repeat pause
	private void updateCompletePattern() {
		
		// This and fixPatternPause call each other. The recursion stops because after one pass the
		// length is odd (or 0) and repeatPause is set. Example: [100,50,100], repeat 2, pause 250
		// gives [0,100,50,100,250,100,50,100,250].
		fixPatternPause();
		
		ArrayList<Long> completePattern = new ArrayList<Long>();
		
		//Leading pause before the first vibration
		completePattern.add(0L);
		
		for (int i = 0; i < getRepeat(); i++) {
			fixPatternPause();
			for (long l: getPattern()) 
				completePattern.add(l);
			completePattern.add(repeatPause);
			
		}
	
		
		long[] result = new long[completePattern.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = completePattern.get(i);
		this.completePattern = result;
	}

	
	/**
	 * This method fixes the pattern if it is formatted [vibrate, pause] using pause as repeatPause.
	 * Also sets a default pause if the pattern does not contains one.
	 */
	private void fixPatternPause() {
		
		// Even length: the last entry is the repeat pause. [100,50,100,400] gives pause 400 and
		// pattern [100,50,100]. If a pause is already set, the last entry is dropped unused.
		if (pattern.length % 2 == 0 && pattern.length > 0) {
			
			if (repeatPause == null)
				repeatPause = pattern[pattern.length - 1];
			
			pattern = Arrays.copyOf(pattern, pattern.length - 1);
			
			updateCompletePattern();
		}
		else if (repeatPause == null)
		{
			// Odd length without a pause: the first gap is reused, so [100,50,100] gives 50.
			if (pattern.length > 1) { //Has pattern but no pattern pause : use the second 
				repeatPause = pattern[1];
				updateCompletePattern();
			}
			else
			{
				// Length 0 or 1 has no gap to reuse.
				repeatPause =  defaultPauseFromText; //Default value
				updateCompletePattern();
			}
		}
	}

	
	
	
}
