/*
 * Turns face codes inside text into images or words. A single lazily created instance loads three
 * JSON maps from assets, decodes the PNG faces from a folder chosen by screen size, links each
 * code to its image, and compiles one regular expression that matches every code, longest first.
 * The text methods all run that pattern: addSmileySpans lays image spans over matches,
 * addSmileySpansForText swaps in bracketed descriptions, changeSmileySpans swaps in one fixed
 * string, and removeSmileySpans deletes them. getFaceBenaPacks separately splits a face list into
 * pager pages.
 */
package com.tellator.buyplus.ui.commonet;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;

import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表情解析
 * 
 */
public class SmileyParser {
  private static SmileyParser sInstance;
  /**
   * Maps each code to its face image and is filled by initDecode2drawable. Codes with no matching
   * PNG have no entry.
   */
  public HashMap<String, Drawable> decode2drawable = new HashMap<String, Drawable>();

  /**
   * The first caller's context fixes the screen sizes, and with them the image folder and span
   * size, for the life of the instance. Later contexts are ignored.
   */
  public static SmileyParser getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new SmileyParser(context);
    }
    return sInstance;
  }

  private final Context mContext;
  /**
   * Maps each lowercased face name to its code and is used while loading images to fill
   * FaceBean.deCode.
   */
  public HashMap<String, String> name2decode;
  HashMap<String, String> decodes2name;
  HashMap<String, String> decodes2text;
  /**
   * Faces in asset listing order, each with its decoded image.
   */
  public ArrayList<FaceBean> beanList;
  private final Pattern mPattern;
  private int screenWidth;
  private int screenHeight;


  private SmileyParser(Context context) {
    mContext = GlobalContext.getInstance();
    // 屏幕尺寸需在加载表情图片前获取，用于选择图片目录
    screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    // Order matters: getFaceBeans needs name2decode, and decodes2name and beanList must exist
    // before initDecode2drawable and buildPattern run.
    name2decode = parseJson2NameMap(context);
    decodes2name = parseJson2DecodeMap(context);
    decodes2text = parseJson2TextMap(context);
    beanList = getFaceBeans(context);
    initDecode2drawable();
    mPattern = buildPattern();
  }

  private void initDecode2drawable() {

    // For each code, the first bean whose file name equals the mapped name, ignoring case,
    // supplies the drawable. This scans the whole bean list once per code.
    Iterator<Map.Entry<String, String>> iter = decodes2name.entrySet().iterator();
    String key;
    String value;
    while (iter.hasNext()) {
      Map.Entry<String, String> entry = iter.next();
      key = entry.getKey();
      value = entry.getValue();
      for (int i = 0; i < beanList.size(); i++) {
        if (beanList.get(i).name.equalsIgnoreCase(value)) {
          decode2drawable.put(key, beanList.get(i).drawable);
          break;
        }
      }
    }
  }

  private ArrayList<String> sort() {
    ArrayList<String> list = new ArrayList<String>();
    Iterator<Map.Entry<String, String>> iter = decodes2name.entrySet().iterator();
    String key;

    while (iter.hasNext()) {
      Map.Entry<String, String> entry = iter.next();
      key = entry.getKey();
      list.add(key);
    }

    Collections.sort(list, new SmileyDecodeComparator());
    return list;
  }

  private class SmileyDecodeComparator implements Comparator<String> {
    @Override
    public final int compare(String a, String b) {
      // Longer codes sort first. Equal lengths compare as 0 and keep the map's iteration order.
      return b.length() - a.length();
    }
  }

  private Pattern buildPattern() {
    // Longest-first order matters because regex alternation takes the first alternative that fits:
    // with codes "ab" and "abc", the text "abc" matches "abc" rather than "ab" followed by "c".
    ArrayList<String> list = sort();
    StringBuilder patternString = new StringBuilder(list.size() * 4);
    patternString.append('(');
    for (int i = 0; i < list.size(); i++) {
      // Quoting makes each code match literally even if it contains regex characters such as [ or
      // *.
      patternString.append(Pattern.quote(list.get(i)));
      patternString.append('|');
    }
    // Swaps the trailing | for the closing parenthesis. With no codes at all the buffer holds only
    // '(', which becomes ')', and Pattern.compile throws, so decodes2name must not be empty.
    patternString.replace(patternString.length() - 1, patternString.length(), ")");
    return Pattern.compile(patternString.toString());
  }

  /**
   * Adds ImageSpans to a CharSequence that replace textual emoticons such as :-) with a graphical
   * version. 往text的内容中添加图片(当匹配表情字符串的时候，把表情字符串替换成图片)。
   * 
   * @param text A CharSequence possibly containing emoticons
   * @param smailWidth : 图片的宽度，<=0时用默认宽度，>0时用smailWidth
   * @return A CharSequence annotated with ImageSpans covering any recognized emoticons.
   */
  public CharSequence addSmileySpans(CharSequence text, final int smailWidth) {
    // Null input yields an empty String, not a Spanned.
    if (null == text) {
      return "";
    }
    SpannableStringBuilder builder = new SpannableStringBuilder(text);

    // 通过正则判断是否匹配表情，如果匹配，把相应表情显示成图片。
    Matcher matcher = mPattern.matcher(text);

    // Matching runs on the original text. Spans leave its length unchanged, so match offsets apply
    // to the builder as well.
    while (matcher.find()) {
      // 通过匹配到的表情编码拿到对应的Drawable
      Drawable dw = decode2drawable.get(matcher.group());
      // A code whose face image was not found stays as text.
      if (dw == null) {
        continue;
      }
      // The cast holds because getFaceBeans builds every stored drawable as a BitmapDrawable.
      BitmapDrawable bd = (BitmapDrawable) dw;
      final Bitmap bm = bd.getBitmap();
      // A new drawable is made for each match over the same Bitmap, so setting bounds for one span
      // leaves the shared drawable in decode2drawable untouched.
      final BitmapDrawable dra = new BitmapDrawable(bm);



      DynamicDrawableSpan drableSpan = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BOTTOM) {

        @Override
        public Drawable getDrawable() {
          if (smailWidth > 0) {
            dra.setBounds(0, 0, smailWidth, smailWidth);
          } else {
            // The size follows the screen: 1080x1920 gets 72, 720x1280 gets 46 because 1280 >=
            // 1280, and 480x800 gets 34. Either dimension alone is enough to reach a tier.
            if (screenHeight >= 1920 || screenWidth >= 1080) {
              dra.setBounds(0, 0, 72, 72);
            } else if (screenHeight >= 1280 || screenWidth >= 720) {
              dra.setBounds(0, 0, 46, 46);
            } else {
              dra.setBounds(0, 0, 34, 34);
            }
          }
          return dra;
        }

      };

      // setSpan：第一个参数是span替代的表情字符串，第二、三个值是字符串的位置，第四个是Span类型
      builder.setSpan(drableSpan, matcher.start(), matcher.end(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return builder;
  }


  /**
   * Adds ImageSpans to a CharSequence that replace textual emoticons such as :-) with a graphical
   * version.
   * 
   * @param text A CharSequence possibly containing emoticons
   * @return A CharSequence annotated with ImageSpans covering any recognized emoticons.
   */
  public CharSequence addSmileySpans(CharSequence text) {
    // -1 selects the screen-based size in addSmileySpans.
    return addSmileySpans(text, -1);
  }

  /**
   * 把表情字符串用中文替换。
   * 
   * @param text A CharSequence possibly containing emoticons
   * @return 表情替换为[中文描述]后的字符串
   */
  public CharSequence addSmileySpansForText(CharSequence text) {

    if (null == text) {
      return "";
    }
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    Matcher matcher = mPattern.matcher(text);
    while (matcher.find()) {
      // 通过表情编码拿到对应的中文表情描述
      String name = decodes2text.get(matcher.group());
      // A code missing from decodes2text gives a null name, which is written as [null].
      builder.replace(matcher.start(), matcher.end(), "[" + name + "]");
      // Replacing changes lengths, so the matcher is rebuilt over the builder and the search
      // restarts from its beginning. Each pass handles the first remaining code.
      matcher = mPattern.matcher(builder);
    }

    // toString drops any spans the input carried.
    return builder.toString();
  }

  /**
   * 把文本中的表情换成[表情]
   * 
   * @param text
   * @return
   */
  public CharSequence changeSmileySpans(CharSequence text) {
    if (null == text) {
      return "";
    }
    String e = mContext.getString(R.string.emotion_string);
    Matcher matcher = mPattern.matcher(text);
    StringBuffer res = new StringBuffer();
    while (matcher.find()) {
      // Each match is replaced where it was found, so a shorter code never cuts into a longer one.
      matcher.appendReplacement(res, Matcher.quoteReplacement(e));
    }
    // Copies the text after the last match. quoteReplacement keeps a $ or backslash in the
    // resource string from being read as a group reference.
    matcher.appendTail(res);
    return res.toString();
  }

  /**
   * 从现有文字中去除表情内容,用于判断是否是纯表情
   */
  public CharSequence removeSmileySpans(CharSequence text) {
    if (null == text) {
      return "";
    }
    // For example, text made only of codes becomes an empty string.
    return mPattern.matcher(text).replaceAll("");
  }

  /**
   * 把表情对象列表封装成可用于viewPager的表情页.
   * 
   * @param list 表情对象列表
   * @param pageCount 每页总共多少个
   * @return 将列表封装成表情View，装到viewpager中的表情View对象列表
   */
  public static ArrayList<FaceBeanPack> getFaceBenaPacks(ArrayList<FaceBean> list,
      float pageCount) {
    ArrayList<FaceBeanPack> packList = new ArrayList<FaceBeanPack>();
    ArrayList<FaceBean> arr = null;
    FaceBeanPack pack = null;
    int length = list.size();
    // The page count rounds up: 50 faces with pageCount 21 give ceil(2.38) = 3 pages of 21, 21 and
    // 8 faces, at indices 0-20, 21-41 and 42-49. An empty list gives no pages, and pageCount must
    // be positive.
    int count = (int) Math.ceil(length / pageCount);
    for (int i = 0; i < count; i++) {
      int pagenow = i + 1;
      // Every page but the last is full, and the last takes whatever remains.
      if (pagenow < count) {
        pack = new FaceBeanPack();
        arr = new ArrayList<FaceBean>();
        for (int j = i * (int) pageCount; j < (int) pageCount * pagenow; j++) {
          arr.add(list.get(j));
        }
        pack.gridList = arr;
        packList.add(pack);
      } else if (pagenow == count && pagenow * pageCount >= length) {
        pack = new FaceBeanPack();
        arr = new ArrayList<FaceBean>();
        for (int j = i * (int) pageCount; j < length; j++) {
          arr.add(list.get(j));
        }
        pack.gridList = arr;
        packList.add(pack);
      }
    }
    return packList;
  }

  /**
   * 查找assets文件下中的表情并封装为FaceBean列表.
   * 
   * @param context
   * @return 表情列表
   */
  private ArrayList<FaceBean> getFaceBeans(Context context) {
    String[] picturepaths = null;
    String path = null;
    try {
      // Only screens below both 1280 high and 720 wide, the ones given 34-pixel spans, read
      // picturem.
      if (screenHeight < 1280 && screenWidth < 720) {
        picturepaths = context.getResources().getAssets().list("picturem");
        path = "picturem/";
      } else {
        picturepaths = context.getResources().getAssets().list("picture");
        path = "picture/";
      }
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    FaceBean faceBean = null;
    Drawable drawable = null;
    ArrayList<FaceBean> faceBeans = new ArrayList<FaceBean>();
    String temp;
    Bitmap bitemap;
    for (int i = 0; i < picturepaths.length; i++) {
      temp = path + picturepaths[i];
      // Only .png entries become faces; other files in the folder are skipped.
      if (temp.endsWith(".png")) {
        bitemap = getImageFromAssetsFile(context, temp);
        drawable = new BitmapDrawable(bitemap);
        faceBean = new FaceBean();
        faceBean.drawable = drawable;
        // The name is the text between the last '_' of the full asset path and ".png", e.g.
        // "picture/face_smile.png" gives "smile"; with no '_' it starts after the folder.
        int start = temp.lastIndexOf("_");
        if (start == -1) {
          start = path.length();
        } else {
          start++;
        }
        int end = temp.lastIndexOf(".png");
        String name = temp.substring(start, end);
        faceBean.name = name;
        // Lowercased to match parseJson2NameMap's keys. A name absent there leaves deCode null.
        faceBean.deCode = name2decode.get(name.toLowerCase());
        faceBeans.add(faceBean);
      }
    }
    return faceBeans;
  }

  /**
   * 获取assets文件下中的表情图片.
   * 
   * @param fileName
   * @return Bitmap
   */
  private Bitmap getImageFromAssetsFile(Context context, String fileName) {
    // Returns null when the asset cannot be opened.
    Bitmap image = null;
    AssetManager am = context.getResources().getAssets();
    try {
      InputStream is = am.open(fileName);
      image = BitmapFactory.decodeStream(is);
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * 解析assets中的decodes2name.json
   * 
   * @return 表情HashMap<编码, 表情名>
   */
  HashMap<String, String> parseJson2DecodeMap(Context context) {
    HashMap<String, String> name2code = new HashMap<String, String>();
    String fileName = "decodes2name.json";
    JSONArray array = LoadLocalJson.loadJSONArray(context, fileName);
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = (JSONObject) array.opt(i);
      String name = (String) object.opt("name");
      String decode = (String) object.opt("decode");

      // Only one trailing ',' or '!' is stripped, so x,! becomes x,.
      if (decode.endsWith(",")) {
        decode = decode.substring(0, decode.length() - 1);
      } else if (decode.endsWith("!")) {
        decode = decode.substring(0, decode.length() - 1);
      }
      // Keys are the decode values, so this map runs from code to name. A repeated code keeps the
      // last entry.
      name2code.put(name, decode);
    }
    return name2code;
  }

  /**
   * 解析assets中的decodes2text.json
   * 
   * @return 表情HashMap<编码, 中文名>
   */
  HashMap<String, String> parseJson2TextMap(Context context) {
    HashMap<String, String> name2text = new HashMap<String, String>();
    String fileName = "decodes2text.json";
    JSONArray array = LoadLocalJson.loadJSONArray(context, fileName);
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = (JSONObject) array.opt(i);
      // Keyed by each entry's name field, which addSmileySpansForText looks up with a matched
      // code, so those fields must hold the codes.
      String name = (String) object.opt("name");
      String text = (String) object.opt("decode");

      // Only the description value is trimmed of one trailing ',' or '!'.
      if (text.endsWith(",")) {
        text = text.substring(0, text.length() - 1);
      } else if (text.endsWith("!")) {
        text = text.substring(0, text.length() - 1);
      }
      name2text.put(name, text);
    }
    return name2text;
  }



  /**
   * 解析assets中的name2decode.json
   * 
   * @return 表情HashMap<小写表情名, 编码>
   */
  HashMap<String, String> parseJson2NameMap(Context context) {
    HashMap<String, String> name2code = new HashMap<String, String>();
    String fileName = "name2decode.json";
    JSONArray array = LoadLocalJson.loadJSONArray(context, fileName);
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = (JSONObject) array.opt(i);
      String name = (String) object.opt("name");
      // Names are lowercased before trimming so getFaceBeans can match file names regardless of
      // case. The code value is stored unchanged.
      name = name.toLowerCase();
      if (name.endsWith(",")) {
        name = name.substring(0, name.length() - 1);
      } else if (name.endsWith("!")) {
        name = name.substring(0, name.length() - 1);
      }
      String decode = (String) object.opt("decode");
      name2code.put(name, decode);
    }
    return name2code;
  }

}
