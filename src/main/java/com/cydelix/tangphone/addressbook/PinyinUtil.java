/*
 * Turns each character of a string into its first lowercase, toneless pinyin reading, with ü
 * written as v, and joins the results with no separator. Characters with no reading, such as Latin
 * letters, digits and spaces, are copied unchanged. Example: "张三" gives "zhangsan", and "Amy Lee"
 * comes back as "Amy Lee".
 */
package com.cydelix.tangphone.addressbook;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音，用作联系人排序的关键字；非汉字字符原样保留。
 */
public class PinyinUtil
{
    public static String hanziToPinyin(String hanzi)
    {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder sb = new StringBuilder();
        for (char c : hanzi.toCharArray())
        {
            String[] pinyins = null;
            try
            {
                // This returns null for a character that is not Chinese, and a thrown exception is
                // only printed; both cases fall through to appending the character itself. A
                // character with several readings contributes only the first element of the array.
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0)
            {
                sb.append(pinyins[0]);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
