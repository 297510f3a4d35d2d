/*
 * Holds an integer box as min and max edges: width is max minus min, and the box is empty whenever
 * a min is not below its max. A new rectangle starts infinite, covering the whole int range.
 * Sizes, offsets and widths go through helpers that clamp at Integer.MIN_VALUE or MAX_VALUE
 * instead of wrapping. The max, width, height and area getters treat an empty axis as collapsed at
 * its min, and equals compares through those getters.
 */
package fi.lansabex.commons.surface;

public final class Rectangle
{
	public int m_minX;
	public int m_minY;
	public int m_maxX;
	public int m_maxY;


	public Rectangle()
	{
		setInfinite();
	}

	public Rectangle(final Rectangle rect)
	{
		set(rect);
	}

	/**
	 * Width and height pass through addMinDim, so a size of zero or less gives an empty box with
	 * max equal to min.
	 */
	public Rectangle(int minX, int minY, int width, int height)
	{
		set(minX, minY, width, height);
	}


	public void setMinMax(int minX, int minY, int maxX, int maxY)
	{
		m_minX = minX;
		m_minY = minY;
		m_maxX = maxX;
		m_maxY = maxY;
	}

	public void setZero()
	{
		m_minX = 0;
		m_minY = 0;
		m_maxX = 0;
		m_maxY = 0;
	}

	public void setInfinite()
	{
		m_minX = Integer.MIN_VALUE;
		m_minY = Integer.MIN_VALUE;
		m_maxX = Integer.MAX_VALUE;
		m_maxY = Integer.MAX_VALUE;
	}

	public void set(final Rectangle rect)
	{
		m_minX = rect.m_minX;
		m_minY = rect.m_minY;
		m_maxX = rect.m_maxX;
		m_maxY = rect.m_maxY;
	}

	public void set(int minX, int minY, int width, int height)
	{
		m_minX = minX;
		m_minY = minY;
		m_maxX = addMinDim(minX, width);
		m_maxY = addMinDim(minY, height);
	}


	public boolean isEmpty()
	{
		return (m_minX >= m_maxX || m_minY >= m_maxY);
	}


	/**
	 * On an axis where min is not below max, only the mins are compared, so boxes with different
	 * stored maxes can still be equal.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Rectangle))
			return false;

		Rectangle rect = (Rectangle) obj;

		return (m_minX == rect.m_minX
				&& m_minY == rect.m_minY
				&& getMaxX() == rect.getMaxX()
				&& getMaxY() == rect.getMaxY());
	}


	public int getMinX()
	{
		return m_minX;
	}

	public int getMinY()
	{
		return m_minY;
	}

	public int getMaxX()
	{
		return ((m_minX >= m_maxX) ? m_minX : m_maxX);
	}

	public int getMaxY()
	{
		return ((m_minY >= m_maxY) ? m_minY : m_maxY);
	}

	public int getWidth()
	{
		return ((m_minX >= m_maxX) ? 0 : subMaxMin(m_maxX, m_minX));
	}

	public int getHeight()
	{
		return ((m_minY >= m_maxY) ? 0 : subMaxMin(m_maxY, m_minY));
	}

	/**
	 * Returns MAX_VALUE when the width or height overflowed to a negative value, or when the
	 * product overflows. For example, 65536 by 65536 wraps to 0, and 0 / 65536 is not 65536.
	 */
	public int getArea()
	{
		if (m_minX >= m_maxX || m_minY >= m_maxY)
			return 0;

		int width = m_maxX - m_minX;
		int height = m_maxY - m_minY;

		if (width < 0 || height < 0)
			return Integer.MAX_VALUE;

		int area = (width * height);

		return ((area / width == height) ? area : Integer.MAX_VALUE);
	}


	/**
	 * Takes the outer bounds as given and does not skip an empty argument, so an empty box can
	 * still widen this one.
	 */
	public void unionMinMax(int minX, int minY, int maxX, int maxY)
	{
		m_minX = (m_minX <= minX ? m_minX : minX);
		m_minY = (m_minY <= minY ? m_minY : minY);
		m_maxX = (m_maxX >= maxX ? m_maxX : maxX);
		m_maxY = (m_maxY >= maxY ? m_maxY : maxY);
	}

	public void union(final Rectangle rect)
	{
		unionMinMax(rect.m_minX, rect.m_minY, rect.m_maxX, rect.m_maxY);
	}

	public void union(int minX, int minY, int width, int height)
	{
		unionMinMax(minX, minY, addMinDim(minX, width), addMinDim(minY, height));
	}


	/**
	 * Takes the inner bounds; disjoint inputs leave a min at or above its max, which isEmpty
	 * reports.
	 */
	public void intersectMinMax(int minX, int minY, int maxX, int maxY)
	{
		m_minX = (m_minX >= minX ? m_minX : minX);
		m_minY = (m_minY >= minY ? m_minY : minY);
		m_maxX = (m_maxX <= maxX ? m_maxX : maxX);
		m_maxY = (m_maxY <= maxY ? m_maxY : maxY);
	}

	public void intersect(final Rectangle rect)
	{
		intersectMinMax(rect.m_minX, rect.m_minY, rect.m_maxX, rect.m_maxY);
	}

	public void intersect(int minX, int minY, int width, int height)
	{
		intersectMinMax(minX, minY, addMinDim(minX, width), addMinDim(minY, height));
	}


	/**
	 * Moves all four edges by the offset; sums that would wrap clamp at the int limits.
	 */
	public void addPosition(int offsX, int offsY)
	{
		m_minX = add(m_minX, offsX);
		m_minY = add(m_minY, offsY);
		m_maxX = add(m_maxX, offsX);
		m_maxY = add(m_maxY, offsY);
	}

	/**
	 * Uses rect's min corner as the offset.
	 */
	public void addPosition(final Rectangle rect)
	{
		addPosition(rect.m_minX, rect.m_minY);
	}

	public void subPosition(int offsX, int offsY)
	{
		m_minX = sub(m_minX, offsX);
		m_minY = sub(m_minY, offsY);
		m_maxX = sub(m_maxX, offsX);
		m_maxY = sub(m_maxY, offsY);
	}

	public void subPosition(final Rectangle rect)
	{
		subPosition(rect.m_minX, rect.m_minY);
	}


	// PRIVATE

	private static int add(int x, int y)
	{
		// Two negatives that wrap to a non-negative sum give MIN_VALUE; two positives that wrap to
		// a non-positive sum give MAX_VALUE.
		int z = x + y;

		if (x < 0 && y < 0 && z >= 0)
			return Integer.MIN_VALUE; // overflow
		else if (x > 0 && y > 0 && z <= 0)
			return Integer.MAX_VALUE; // overflow
		else
			return z;
	}

	/**
	 * A size of zero or less returns x, giving an empty axis; a positive size that wraps past the
	 * top clamps, so MAX_VALUE - 1 plus 5 gives MAX_VALUE.
	 */
	private static int addMinDim(int x, int y)
	{
		if (y <= 0)
			return x;
		else
		{
			int z = x + y;
			return (x > 0 && z <= 0 ? Integer.MAX_VALUE : z);
		}
	}

	/**
	 * Clamps to MIN_VALUE when a negative x minus a positive y wraps, and to MAX_VALUE when a
	 * non-negative x minus a negative y wraps.
	 */
	private static int sub(int x, int y)
	{
		int z = x - y;

		if (x < 0 && y > 0 && z >= 0)
			return Integer.MIN_VALUE; // underflow
		else if (x >= 0 && y < 0 && z <= 0)
			return Integer.MAX_VALUE; // overflow
		else
			return z;
	}

	/**
	 * Gives 0 when y >= x, and MAX_VALUE when the difference overflows; for an infinite box,
	 * MAX_VALUE - MIN_VALUE wraps to -1 and so becomes MAX_VALUE.
	 */
	private static int subMaxMin(int x, int y)
	{
		if (y >= x)
			return 0;
		else
		{
			int z = (x - y);

			return (z > 0 ? z : Integer.MAX_VALUE);
		}
	}


	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append('{');
		sb.append(" minX = ");
		sb.append(m_minX);
		sb.append(", minY = ");
		sb.append(m_minY);
		sb.append(", maxX = ");
		sb.append(m_maxX);
		sb.append(", maxY = ");
		sb.append(m_maxY);
		sb.append(" }");

		return sb.toString();
	}
}
