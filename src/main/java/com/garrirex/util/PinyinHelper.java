/*
 * Converts Chinese text to pinyin with pinyin4j and passes ASCII letters through in lowercase.
 * getFirstLetter gives an index letter for a string's first character, and toPinyin spells out a
 * whole string with tone marks. Each call builds a fresh lowercase output format, and a character
 * with several readings uses its first one.
 */
package com.garrirex.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinHelper
{
	public static String getFirstLetter(String str)
	{
		StringBuffer pinyinSb = new StringBuffer();
		// An empty string throws here, and no character after the first is read.
		char ch = Character.toLowerCase(str.charAt(0));

		HanyuPinyinOutputFormat hanyuPinyinOutputFormat = new HanyuPinyinOutputFormat();
		hanyuPinyinOutputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		hanyuPinyinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		if (ch >= 'a' && ch <= 'z')
		{
			pinyinSb.append(ch);
		}
		else
		{
			try
			{
				// pinyin4j returns null for characters it has no reading for, such as digits and
				// punctuation, which leaves the result empty.
				String[] pinyinArray = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(ch, hanyuPinyinOutputFormat);

				if (pinyinArray != null)
				{
					pinyinSb.append(pinyinArray[0].charAt(0));
				}
			}
			catch (BadHanyuPinyinOutputFormatCombination e)
			{
				e.printStackTrace();
			}
		}

		// Removes non-word characters. For example, "张三" gives "z" and "3D" gives "".
		return pinyinSb.toString().replaceAll("\\W", "").trim();
	}

	public static String toPinyin(String str)
	{
		StringBuffer pinyinSb = new StringBuffer();
		char[] charArray = str.toCharArray();

		HanyuPinyinOutputFormat hanyuPinyinOutputFormat = new HanyuPinyinOutputFormat();
		hanyuPinyinOutputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		hanyuPinyinOutputFormat.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
		hanyuPinyinOutputFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);

		for (int i = 0; i < charArray.length; i++)
		{
			char ch = Character.toLowerCase(charArray[i]);

			if (ch >= 'a' && ch <= 'z')
			{
				pinyinSb.append(ch);
			}
			else
			{
				try
				{
					String[] pinyinArray = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(ch, hanyuPinyinOutputFormat);

					if (pinyinArray != null)
					{
						// Each Chinese syllable is followed by a space, while letters join
						// directly, so "ab中" gives "abzhōng ". Other characters are dropped.
						pinyinSb.append(pinyinArray[0] + " ");
					}
				}
				catch (BadHanyuPinyinOutputFormatCombination e)
				{
					e.printStackTrace();
				}
			}
		}

		return pinyinSb.toString();
	}
}
