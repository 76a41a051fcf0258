/*
 * Returns true when any of three preference entries, looked up under Base64-encoded keys, decodes
 * as UTF-8 to text containing the marker string. An exception ends the search and returns what was
 * found so far.
 */
package com.garrirex.util;

import android.content.Context;
import android.text.TextUtils;

public final class DictionaryChecker
{
	public static final boolean isDictionaryValid(Context context)
	{
		boolean isValied = false;
		try
		{
			PreferencesWrapper configStore = new PreferencesWrapper(context, null);
			for (int i = 0; i < 3; i++)
			{
				String index = String.valueOf(i);
				// The index is zero-padded to three digits before encoding, so i=2 gives the
				// suffix "002".
				String key = Base64Codec.encode(("hoogecedict" + "000".substring(0, 3 - index.length()) + index).getBytes());
				String data = new String(Base64Codec.decode(configStore.getString(key)), "UTF-8");
				if (!TextUtils.isEmpty(data))
				{
					if (data.contains("hoogecedict"))
					{
						isValied = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// keep the result found so far
		}

		return isValied;
	}
}
