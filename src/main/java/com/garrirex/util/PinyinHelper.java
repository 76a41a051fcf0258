package com.garrirex.util;

public final class PinyinHelper
{
	/**
	 * str must be non-empty, or charAt(0) throws. Only the first char is used. An ASCII letter is
	 * kept in lowercase. Any other char gives the first char of its first reading, or "" when it
	 * has no reading.
	 */
	public static String getFirstLetter(String str)
	{
		StringBuffer pinyinSb = new StringBuffer();
		char ch = Character.toLowerCase(str.charAt(0));

		a.a.a.a.b_2 hanyuPinyinOutputFormat = new a.a.a.a.b_2();
		hanyuPinyinOutputFormat.a(a.a.a.a.a_2.b);
		hanyuPinyinOutputFormat.a(a.a.a.a.c_2.b);

		if (ch >= 'a' && ch <= 'z')
		{
			pinyinSb.append(ch);
		}
		else
		{
			try
			{
				String[] pinyinArray = a.a.a.b_2.a(ch, hanyuPinyinOutputFormat);

				if (pinyinArray != null)
				{
					pinyinSb.append(pinyinArray[0].charAt(0));
				}
			}
			catch (a.a.a.a.a.a_2 e)
			{
				e.printStackTrace();
			}
		}

		// \W drops punctuation and spaces but keeps digits and underscores.
		return pinyinSb.toString().replaceAll("\\W", "").trim();
	}

	/**
	 * Each converted char is followed by a space and ASCII letters are not. Chars with no reading
	 * are dropped.
	 */
	public static String toPinyin(String str)
	{
		StringBuffer pinyinSb = new StringBuffer();
		char[] charArray = str.toCharArray();

		a.a.a.a.b_2 hanyuPinyinOutputFormat = new a.a.a.a.b_2();
		hanyuPinyinOutputFormat.a(a.a.a.a.a_2.b);
		hanyuPinyinOutputFormat.a(a.a.a.a.c_2.c);
		hanyuPinyinOutputFormat.a(a.a.a.a.d.c);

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
					String[] pinyinArray = a.a.a.b_2.a(ch, hanyuPinyinOutputFormat);

					if (pinyinArray != null)
					{
						pinyinSb.append(pinyinArray[0] + " ");
					}
				}
				catch (a.a.a.a.a.a_2 e)
				{
					e.printStackTrace();
				}
			}
		}

		return pinyinSb.toString();
	}
}
