package com.garrirex.util;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * 
 * @ClassName: ContactsSectionIndexer
 * @Description: 索引条
 * 
 */
public final class ContactsSectionIndexer implements SectionIndexer
{
	private final String[] mSections;

	private final int[] mPositions;

	private final int mCount;

	/**
	 * Section i starts at the sum of the counts before it, so counts {3,4,2} give positions
	 * {0,3,7} and 9 items in all. The caller's sections array is kept and changed in place: labels
	 * are trimmed and null labels become " ".
	 */
	public ContactsSectionIndexer(String[] sections, int[] counts)
	{
		if (sections.length != counts.length)
		{
			throw new IllegalArgumentException("The sections and counts arrays must have the same length");
		}

		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;

		for (int i = 0; i < counts.length; i++)
		{
			if (mSections[i] == null)
			{
				mSections[i] = " ";
			}
			else
			{
				mSections[i] = mSections[i].trim();
			}

			mPositions[i] = position;
			position = position + counts[i];
		}

		mCount = position;
		for (int i = 0; i < mSections.length; i++)
		{
			AppLog.info("Alphabetical", mPositions.length + " -- " + mSections.length + " ,mPositions[i]=" + mPositions[i]
					+ " ,mSections[i]=" + mSections[i]);
		}
	}

	/**
	 * Returns the section array constructed from the labels of groups.
	 * 
	 * @return the section labels as Java array of objects
	 */
	@Override
	public Object[] getSections()
	{
		return mSections;
	}

	/**
	 * Given a group index, returns the position in the list where this group
	 * begins.
	 * 
	 * @param sectionIndex
	 *            index of a group
	 * @return the starting position of the group in the list
	 */
	@Override
	public int getPositionForSection(int sectionIndex)
	{
		// A section index outside the array gives -1.
		int result = -1;
		if (sectionIndex >= 0 && sectionIndex < mSections.length)
		{
			result = mPositions[sectionIndex];
			AppLog.info("Alphabetical", "ContactsSectionIndexer section=" + sectionIndex + " ,pos=" + result);
		}
		return result;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		int result = -1;
		if (position >= 0 && position < mCount)
		{
			result = Arrays.binarySearch(mPositions, position);
			AppLog.info("Alphabetical", "ContactsSectionIndexer position=" + position + " ,index=" + result);

			if (result < 0)
			{
				// A miss returns -(insertion point)-1, so -result-2 is the section that starts
				// before the position. Position 5 in {0,3,7} gives -3, then section 1.
				result = -result - 2;
			}
			// An empty section starts where the next one does, so the last section starting here
			// is the one that holds the position.
			while (result + 1 < mPositions.length && mPositions[result + 1] == mPositions[result])
			{
				result++;
			}
		}
		return result;
	}
}
