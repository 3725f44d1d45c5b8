package com.selnotia;

import sheet.core.SoftReferenceCache;

import java.awt.Color;
import java.awt.TexturePaint;

/**
 * Keeps the paints of the two-colour fill patterns a view draws with, one for each pattern and
 * pair of colours, in a soft-reference cache made from the view's shared context on first use.
 */
public class AxisHost
{
	private SwingComponentView view;
	private SoftReferenceCache cache;
	/**
	 * Probe key, rewritten on every lookup.
	 */
	private PatternKey probe = new PatternKey(0, 0, 0);

	public AxisHost(SwingComponentView view)
	{
		this.view = view;
	}

	public void destroy()
	{
		if (cache != null)
			cache.destroy();
		cache = null;
	}

	public TexturePaint getPaint(int pattern, Color fore, Color back)
	{
		// The cache is made on first use. After destroy, the next call builds a fresh one.
		if (cache == null)
			cache = new SoftReferenceCache(view.getGroup());
		// The probe is reused, so a lookup that hits allocates no key.
		probe.set(pattern, fore.getRGB(), back.getRGB());
		PatternKey entry = (PatternKey) cache.get(probe);
		if (entry == null)
		{
			// A new key is made for the entry because the cache keeps what it is given, and the
			// probe is rewritten on every call.
			entry = new PatternKey(pattern, fore.getRGB(), back.getRGB());
			entry.paint = RenderContext.patternPaint(pattern, fore, back);
			cache.add(entry);
		}
		// The same pattern and colours give back the same paint while the cache holds it.
		return entry.paint;
	}

	private static class PatternKey
	{
		int pattern;
		int fore;
		int back;
		TexturePaint paint;

		PatternKey(int pattern, int fore, int back)
		{
			set(pattern, fore, back);
		}

		void set(int pattern, int fore, int back)
		{
			this.pattern = pattern;
			this.fore = fore;
			this.back = back;
		}

		public int hashCode()
		{
			// Hash and equality use the pattern and both colours only; the paint plays no part.
			return (pattern * 31 + fore) * 31 + back;
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof PatternKey))
				return false;
			PatternKey k = (PatternKey) o;
			return k.pattern == pattern && k.fore == fore && k.back == back;
		}
	}
}
