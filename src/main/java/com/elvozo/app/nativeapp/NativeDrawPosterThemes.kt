/*
 * Builds poster background images from a table of colour palettes plus palettes registered at
 * runtime, and caches one rendered Picture per palette id. A request goes through picture(), which
 * resolves the id, calls backgroundSvg() to fill an SVG template with the palette's colours and
 * style-specific ornaments, then parses and renders it with AndroidSVG. The lookup order in
 * palette() (registered entries, then the built-in list, then the default) decides which colours
 * any id gets. register() and picture() share the two maps and synchronize on the object.
 * register() also evicts the cached image, so a re-registered id renders again on its next
 * picture() call.
 */
package com.elvozo.app.nativeapp

import android.graphics.Picture
import com.caverock.androidsvg.SVG

/**
 * As a singleton, its maps and cached pictures are shared by every caller in the process.
 */
object NativeDrawPosterThemes {
  /**
   * Colours are hex strings placed verbatim into SVG stop-color and fill attributes. Of these
   * fields, backgroundSvg reads only dark, base, light and bright for the background, the three
   * frame colours for the "gold" gradient, and style to pick ornaments. An empty style matches no
   * named branch, so it gets the generic corner and no decoration.
   */
  data class Palette(
    val id: String,
    val label: String,
    val dark: String,
    val base: String,
    val light: String,
    val bright: String,
    val ball: String,
    val ballDeep: String,
    val ballLight: String,
    val back: String,
    val backDeep: String,
    val backLight: String,
    val backText: String,
    val frameDark: String = "#b48336",
    val frameLight: String = "#fff1bc",
    val frameBright: String = "#f0d99e",
    val style: String = "",
    val textColor: String? = null,
  )

  /**
   * Arguments are positional in constructor order. Entries with 13 values keep the default frame
   * colours and an empty style. For example, "ruby-gold" renders with frameDark #b48336, the
   * fallback corner and no decoration. Entries with 17 values override all three frame colours and
   * set style equal to their own id. Lookups take the first entry whose id matches, so ids must
   * stay distinct.
   */
  val list = listOf(
    Palette("vermilion-jade", "朱砂鎏金 · 翠玉号码", "#400b1a", "#8c1e2d", "#c94d48", "#ffd3a3", "#125f5b", "#083a3b", "#71c6b0", "#e9a83e", "#9f5518", "#ffdf89", "#4a2209", "#6f1f2e", "#ffe2a9", "#eaab55", "vermilion-jade"),
    Palette("champagne-rose", "香槟玫瑰 · 紫晶号码", "#5b203a", "#b55670", "#e59a9f", "#ffe0c9", "#6a3fa4", "#321e64", "#b797ec", "#138a84", "#07585b", "#7ce3d4", "#ffffff", "#a66375", "#fff0d4", "#f2c28e", "champagne-rose"),
    Palette("obsidian-amber", "曜石琥珀 · 金橙号码", "#090c14", "#1b1e2c", "#3a3441", "#d7a654", "#cc7a27", "#6b3510", "#ffd27d", "#218c94", "#0a4c60", "#7fdae2", "#ffffff", "#8f6122", "#ffe6a4", "#dca44a", "obsidian-amber"),
    Palette("sapphire-lilac", "星河冰蓝 · 紫晶号码", "#101b4a", "#203a86", "#4165bb", "#b7d8ff", "#8e3cc4", "#42206f", "#d0a7ff", "#4ec6d3", "#1c6d92", "#b2fbff", "#073647", "#5162ad", "#e0f0ff", "#9abdf1", "sapphire-lilac"),
    Palette("jade-crimson", "翡翠绛红 · 朱砂号码", "#053d39", "#08745f", "#36a884", "#d0f4c5", "#e24d42", "#7c211d", "#ff9d83", "#7358b8", "#3a266f", "#c2a9f2", "#fff9ff", "#3e8061", "#eefbcf", "#9ed47d", "jade-crimson"),
    Palette("ruby-gold", "红金烈焰 · 深蓝号码", "#660d19", "#a31e2c", "#d74a39", "#ff9b69", "#2f4c96", "#172956", "#7e9cdd", "#25847e", "#11565c", "#8ad6c8", "#ffffff"),
    Palette("peacock-gold", "蓝金孔雀 · 朱红号码", "#07253d", "#075573", "#167e9d", "#80d5dd", "#b92e2b", "#801a25", "#e9806a", "#e9b24e", "#c28a2e", "#ffe5a1", "#5d330d"),
    Palette("emerald-gold", "绿金翡翠 · 紫红号码", "#073528", "#0d6650", "#25866a", "#b1dfb2", "#94326f", "#5c1e53", "#ce88b8", "#287db5", "#174b83", "#87c9e9", "#ffffff"),
    Palette("violet-silver", "紫晶流光 · 湖蓝号码", "#24153d", "#4b2a79", "#8052a6", "#e4c9ff", "#196d8b", "#0a3b62", "#74d0d7", "#f0a34b", "#a84f2c", "#ffd08d", "#4b201a", "#7d6b99", "#f2e8ff", "#d5c0ec", "violet-silver"),
    Palette("sunset-rose", "夕霞流金 · 靛蓝号码", "#6b1f32", "#b94242", "#e47b59", "#ffd09a", "#3523a0", "#161452", "#8d82e6", "#2d8a70", "#175044", "#9be3bd", "#ffffff", "#9d3c35", "#ffe1ad", "#ffbd8a", "sunset-rose"),
    Palette("ink-jade", "墨玉幽兰 · 绛红号码", "#081f31", "#0b4653", "#167b78", "#a6ead4", "#d6537c", "#7f203e", "#f0a5b5", "#c29b3e", "#76551f", "#f5db83", "#30220b", "#286f6b", "#d8ffe9", "#8bcfb9", "ink-jade"),
    Palette("aurum-abyss", "鎏金深海 · 墨蓝号码", "#0a1428", "#12305e", "#2c5aa0", "#ffd97d", "#f0c04a", "#a87d14", "#ffe9a8", "#e8e8f2", "#9aa3c4", "#ffffff", "#2a3560"),
    Palette("sakura-mist", "樱语粉黛 · 玫瑰号码", "#4a1f3d", "#8e3d6e", "#d97aa8", "#ffe1ee", "#e05580", "#8f2547", "#ffb3cd", "#fff0f5", "#e8b8cd", "#ffffff", "#6b2d4e"),
    Palette("celestial-teal", "青瓷雾蓝 · 松石号码", "#06333a", "#0c6272", "#2c95a5", "#b8f0f5", "#1fa894", "#0c6457", "#7ce4d3", "#f2fbfa", "#a8d8d2", "#ffffff", "#0d4f4a"),
    Palette("crimson-ember", "烈焰绯红 · 玄墨号码", "#1c0a0a", "#571414", "#a83a2c", "#ffb08a", "#ff6b4a", "#a83218", "#ffc2a8", "#2b1b1b", "#170e0e", "#5a3a3a", "#ffd9c9"),
    Palette("amber-forest", "琥珀松涛 · 苔绿号码", "#1a2e12", "#3a6428", "#6a9e4c", "#e2f5b8", "#e8b23a", "#a8791a", "#ffe08a", "#f5f0e0", "#c4b890", "#ffffff", "#4a3d1e"),
    Palette("moonlit-violet", "月华紫夜 · 银辉号码", "#1a1038", "#3a246e", "#7a52b8", "#e2d0ff", "#b8a0f0", "#5a3e9e", "#e8dcff", "#f0ebff", "#b0a0e0", "#ffffff", "#35245e"),
    Palette("high-red", "大红高亮 · 亮黄号码", "#7a0c0c", "#c41414", "#ff3b3b", "#ffd0d0", "#ffd93d", "#c4a500", "#fff6b0", "#fff0f0", "#ffc4c4", "#ffffff", "#8a0f0f"),
    Palette("high-purple", "大紫高亮 · 亮黄号码", "#3a0a6e", "#6b1ec4", "#9b4dff", "#e8d0ff", "#ffd93d", "#c4a500", "#fff6b0", "#f5f0ff", "#d0c0ff", "#ffffff", "#4a0a8a"),
    Palette("high-yellow", "大黄高亮 · 朱红号码", "#8a6a00", "#d4b500", "#ffe135", "#fff8d0", "#c41414", "#8a0c0c", "#ff6b6b", "#fffbe6", "#ffe680", "#ffffff", "#5d4a00"),
    Palette("high-green", "大绿高亮 · 橙红号码", "#0a4a1e", "#0f8a3a", "#2dd457", "#d0ffd8", "#ff6b1a", "#b83a0c", "#ffc2a8", "#f0fff5", "#c0ffd0", "#ffffff", "#0a5a28"),
    Palette("high-blue", "大蓝高亮 · 亮黄号码", "#0a1e5c", "#1e50c8", "#3d8bff", "#d0e8ff", "#ffd93d", "#c4a500", "#fff6b0", "#f0f5ff", "#c0d8ff", "#ffffff", "#0a2a6e"),
  )
  /**
   * Must name an entry in list, because palette() ends with list.first on this id and would throw
   * NoSuchElementException otherwise.
   */
  val defaultId = "ruby-gold"

  /**
   * Keyed by the id passed to register(), which need not equal palette.id. A key here wins over a
   * built-in entry with the same id.
   */
  private val registered = HashMap<String, Palette>()
  /**
   * Keyed only by resolved ids: either a valid id or defaultId. A null value marks a failed render
   * and is treated as absent by getOrPut.
   */
  private val pictures = HashMap<String, Picture?>()

  @Synchronized
  fun register(id: String, palette: Palette) {
    // Overwrites any earlier palette for the same id.
    registered[id] = palette
    // Drops the cached render so the next picture(id) rebuilds it with the new colours. Without
    // this step, the old image would keep being returned.
    pictures.remove(id)
  }

  /**
   * Returns false for null, because no key stored in registered is null and no list entry has a
   * null id.
   */
  fun isValid(id: String?) = registered.containsKey(id) || list.any { it.id == id }

  /**
   * A null id skips the registered map and matches no list entry, so it falls through to the
   * default. Any unknown id, such as "nope", also resolves to the "ruby-gold" palette, so this
   * never returns null.
   */
  fun palette(id: String?) = (if (id != null) registered[id] else null)
    ?: list.firstOrNull { it.id == id }
    ?: list.first { it.id == defaultId }

  // A failed render is stored as null, so the next call tries again.
  @Synchronized
  fun picture(id: String?): Picture? {
    // Invalid and null ids collapse to defaultId, so bad ids share one cache entry instead of each
    // getting its own. The !! cannot throw here, because isValid(null) is false.
    val key = if (isValid(id)) id!! else defaultId
    return pictures.getOrPut(key) {
      // Any parse or render exception becomes null, which is stored in the cache. renderToPicture
      // draws at the document's declared 1080×2160 size.
      runCatching { SVG.getFromString(backgroundSvg(key)).renderToPicture() }.getOrNull()
    }
  }

  // x, y and size of each sparkle drawn over the background.
  private val stars = listOf(
    intArrayOf(72,202,4), intArrayOf(751,77,4), intArrayOf(779,202,3), intArrayOf(1018,246,3),
    intArrayOf(1018,1877,4), intArrayOf(61,1942,3), intArrayOf(707,2049,3), intArrayOf(1028,2056,5),
    intArrayOf(745,1901,3), intArrayOf(432,2140,3), intArrayOf(368,38,3),
  )

  /**
   * Returns a complete 1080×2160 SVG document. Its elements paint in order, so later ones cover
   * earlier ones: the gradient fill, two bloom ellipses, the style decoration, the top and bottom
   * silk bands, faint dots, the outer and inner frame, four corners, the stars and the bottom
   * ornament.
   */
  fun backgroundSvg(id: String?): String {
    // Always yields a palette, so every id produces a document, using the default colours when the
    // id is unknown.
    val palette = palette(id)
    // Each star is a four-point shape of quadratic curves whose tips lie radius*3 from its centre,
    // plus a glow circle of radius*4. For radius 4, the tips sit at ±12 ("M0 -12 … 12 0") and the
    // glow radius is 16.
    val starSvg = stars.joinToString("") { (x, y, radius) ->
      "<g transform=\"translate($x $y)\"><path d=\"M0 ${-radius * 3} Q1 -1 ${radius * 3} 0 Q1 1 0 ${radius * 3} Q-1 1 ${-radius * 3} 0 Q-1 -1 0 ${-radius * 3}Z\" fill=\"#ffedb6\"/><circle r=\"${radius * 4}\" fill=\"url(#glow)\"/></g>"
    }
    // The corner fragment is drawn once in local coordinates growing from the origin, then reused
    // four times by mirrored transforms in the template. Its url(#gold) refers to the gradient
    // defined in that template, so a fragment only renders correctly inside it.
    val corner = when (palette.style) {
      "sunset-rose" -> "<path d=\"M0 132V22Q0 0 22 0H132M10 104V32Q10 10 32 10H104\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><path d=\"M42 12c-24 20-24 42 0 56c24-14 24-36 0-56Zm0 10c9 9 9 20 0 30c-9-10-9-21 0-30Z\" fill=\"#ffe0b588\" stroke=\"#fff0c7\" stroke-width=\"1.4\"/><path d=\"M72 0c0 20 14 30 30 30C86 30 72 42 72 60c0-18-14-30-30-30c16 0 30-10 30-30Z\" fill=\"#ffbf8b88\"/>"
      "champagne-rose" -> "<path d=\"M0 138V24Q0 0 24 0H138M10 108V34Q10 10 34 10H108\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><path d=\"M34 12C8 40 18 66 48 68C18 70 8 98 34 126C60 98 50 70 20 68C50 66 60 40 34 12Z\" fill=\"#ffe9cf77\" stroke=\"#fff1d5\" stroke-width=\"1.4\"/><path d=\"M89 12c0 24 18 39 39 39c-21 0-39 15-39 39c0-24-18-39-39-39c21 0 39-15 39-39Z\" fill=\"#ffcfbd88\"/>"
      "sapphire-lilac" -> "<path d=\"M0 136V24Q0 0 24 0H136M10 106V34Q10 10 34 10H106\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><path d=\"M40 20l5 13l13 5l-13 5l-5 13l-5-13l-13-5l13-5Z M92 74l6 16l16 6l-16 6l-6 16l-6-16l-16-6l16-6Z\" fill=\"#e0f0ff99\"/><circle cx=\"90\" cy=\"20\" r=\"3\" fill=\"#ffffff\"/><circle cx=\"20\" cy=\"94\" r=\"4\" fill=\"#c8e8ff\"/>"
      "jade-crimson" -> "<path d=\"M0 136V24Q0 0 24 0H136M10 106V34Q10 10 34 10H106\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><path d=\"M0 48L24 24L48 48L72 24L96 48L120 24L144 48M0 96L24 72L48 96L72 72L96 96L120 72L144 96\" fill=\"none\" stroke=\"#d9f8bd99\" stroke-width=\"2\"/><circle cx=\"24\" cy=\"24\" r=\"4\" fill=\"#f6e6b0\"/><circle cx=\"120\" cy=\"72\" r=\"4\" fill=\"#f6e6b0\"/>"
      "ink-jade" -> "<path d=\"M0 128V20Q0 0 20 0H128M10 102V30Q10 10 30 10H102M0 70L35 35L70 0M10 90L90 10\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><path d=\"M31 8L65 42L31 76L-3 42Z M75 52L109 86L75 120L41 86Z\" fill=\"none\" stroke=\"#b8f2d088\" stroke-width=\"2\"/><circle cx=\"31\" cy=\"42\" r=\"5\" fill=\"#e4fff1\"/><circle cx=\"75\" cy=\"86\" r=\"5\" fill=\"#e4fff1\"/>"
      "vermilion-jade" -> "<path d=\"M0 132V22Q0 0 22 0H132M10 106V32Q10 10 32 10H106\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><path d=\"M16 18h34v34H16zM80 80h34v34H80z\" fill=\"none\" stroke=\"#ffdf9caa\" stroke-width=\"2\"/><circle cx=\"33\" cy=\"35\" r=\"6\" fill=\"#fff1bd\"/><circle cx=\"97\" cy=\"97\" r=\"6\" fill=\"#fff1bd\"/><path d=\"M62 0v38M0 62h38\" stroke=\"#ffdf9c99\" stroke-width=\"2\"/>"
      "violet-silver" -> "<path d=\"M0 128V20Q0 0 20 0H128M10 102V30Q10 10 30 10H102M0 78L35 43L78 0M22 22L43 43L22 64L1 43Z\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><circle cx=\"43\" cy=\"43\" r=\"8\" fill=\"none\" stroke=\"#ffffffaa\" stroke-width=\"2\"/><path d=\"M72 0L88 16L72 32L56 16Z\" fill=\"#f5eaff99\"/>"
      "obsidian-amber" -> "<path d=\"M0 146V24Q0 0 24 0H146M12 112V36Q12 12 36 12H112\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"3\"/><path d=\"M0 74H32L48 58L64 74L80 58L96 74L112 58L128 74H160\" fill=\"none\" stroke=\"#ffe5a366\" stroke-width=\"2\"/><path d=\"M42 12H96L116 32V86L96 106H42L22 86V32Z\" fill=\"none\" stroke=\"#dca44a88\" stroke-width=\"2\"/>"
      else -> "<path d=\"M0 128V27Q0 0 27 0H128M9 100V31Q9 9 31 9H100M0 72Q22 62 22 33Q22 12 72 0M10 55Q17 53 17 30Q17 17 55 10\" fill=\"none\" stroke=\"url(#gold)\" stroke-width=\"2.8\"/><path d=\"M7 7L18 4L14 18L4 18Z\" fill=\"#f6d58c\"/>"
    }
    // Uses full-canvas coordinates and is inserted right after the bloom ellipses, so the silk
    // bands and the frame paint over it. Some paths start at negative x or run past 1080 so their
    // ends are clipped at the canvas edge. Styles without an entry get an empty string and no
    // extra layer.
    val decoration = when (palette.style) {
      "violet-silver" -> "<g opacity=\".22\" stroke=\"#f1e5ff\" fill=\"none\" stroke-width=\"2\"><path d=\"M-40 520L130 350L300 520L130 690Z M780 1420L950 1250L1120 1420L950 1590Z\"/><path d=\"M0 900H220M860 1010H1080\"/></g><g fill=\"#f7e9ff\" opacity=\".34\"><circle cx=\"98\" cy=\"470\" r=\"7\"/><circle cx=\"982\" cy=\"1480\" r=\"7\"/><circle cx=\"930\" cy=\"340\" r=\"4\"/></g>"
      "ink-jade" -> "<g opacity=\".3\" fill=\"none\" stroke=\"#9ce9d0\" stroke-width=\"2\"><path d=\"M-80 520L190 250L460 520L190 790Z M620 1620L890 1350L1160 1620L890 1890Z\"/><path d=\"M-90 590L190 870L470 590M610 1690L890 1970L1170 1690\"/></g><g fill=\"#c5ffe8\" opacity=\".46\"><circle cx=\"190\" cy=\"520\" r=\"6\"/><circle cx=\"890\" cy=\"1620\" r=\"6\"/><circle cx=\"1010\" cy=\"420\" r=\"4\"/></g>"
      "vermilion-jade" -> "<g opacity=\".24\" fill=\"none\" stroke=\"#ffe0a1\" stroke-width=\"3\"><path d=\"M-90 540C10 410 115 410 215 540S420 670 520 540S725 410 825 540S1030 670 1170 510\"/><path d=\"M-90 1630C10 1500 115 1500 215 1630S420 1760 520 1630S725 1500 825 1630S1030 1760 1170 1600\"/></g><g fill=\"#ffe4af\" opacity=\".38\"><circle cx=\"180\" cy=\"515\" r=\"8\"/><circle cx=\"900\" cy=\"1635\" r=\"8\"/><path d=\"M540 370l8 18l18 8l-18 8l-8 18l-8-18l-18-8l18-8Z\"/></g>"
      "champagne-rose" -> "<g opacity=\".3\" fill=\"none\" stroke=\"#ffe0d0\" stroke-width=\"3\"><ellipse cx=\"160\" cy=\"520\" rx=\"210\" ry=\"115\"/><ellipse cx=\"920\" cy=\"1600\" rx=\"230\" ry=\"125\"/><path d=\"M-80 460C160 310 330 620 560 470S900 330 1160 500M-80 1710C160 1560 330 1870 560 1720S900 1580 1160 1750\"/></g><g fill=\"#fff0da\" opacity=\".45\"><circle cx=\"154\" cy=\"520\" r=\"12\"/><circle cx=\"154\" cy=\"520\" r=\"4\" fill=\"#c55b78\"/><circle cx=\"920\" cy=\"1600\" r=\"12\"/><circle cx=\"920\" cy=\"1600\" r=\"4\" fill=\"#c55b78\"/></g>"
      "jade-crimson" -> "<g opacity=\".28\" fill=\"none\" stroke=\"#c9f2ae\" stroke-width=\"3\"><path d=\"M-80 420C120 250 300 590 500 420S880 250 1160 440\"/><path d=\"M-80 1740C120 1570 300 1910 500 1740S880 1570 1160 1760\"/><path d=\"M80 520L260 340L440 520L260 700Z M650 1640L830 1460L1010 1640L830 1820Z\"/></g><g fill=\"#e4ffc3\" opacity=\".46\"><circle cx=\"260\" cy=\"520\" r=\"8\"/><circle cx=\"830\" cy=\"1640\" r=\"8\"/><path d=\"M555 390l8 18l18 8l-18 8l-8 18l-8-18l-18-8l18-8Z\"/></g>"
      "sapphire-lilac" -> "<g opacity=\".3\" fill=\"none\" stroke=\"#bfe2ff\" stroke-width=\"2\"><path d=\"M-30 510L210 290L440 510L210 730Z M640 1580L880 1360L1110 1580L880 1800Z\"/><path d=\"M210 290L880 1360M440 510L1110 1580M-20 1810L210 1590L440 1810\"/></g><g fill=\"#e5f5ff\" opacity=\".58\"><circle cx=\"210\" cy=\"510\" r=\"6\"/><circle cx=\"880\" cy=\"1580\" r=\"6\"/><circle cx=\"765\" cy=\"330\" r=\"4\"/><circle cx=\"330\" cy=\"1780\" r=\"4\"/><path d=\"M760 640l8 18l18 8l-18 8l-8 18l-8-18l-18-8l18-8Z\"/></g>"
      "obsidian-amber" -> "<g opacity=\".32\" fill=\"none\" stroke=\"#e6b35b\" stroke-width=\"3\"><path d=\"M-30 360L280 670L590 360L900 670L1210 360\"/><path d=\"M-30 1800L280 1490L590 1800L900 1490L1210 1800\"/><path d=\"M180 0V330M900 1830V2160\"/></g><g fill=\"#ffdf8a\" opacity=\".5\"><path d=\"M165 480l10 22l22 10l-22 10l-10 22l-10-22l-22-10l22-10Z\"/><path d=\"M914 1680l10 22l22 10l-22 10l-10 22l-10-22l-22-10l22-10Z\"/></g>"
      "sunset-rose" -> "<g opacity=\".28\" fill=\"none\" stroke=\"#ffd5ae\" stroke-width=\"3\"><path d=\"M-30 470C80 370 190 570 300 470S520 370 630 470S850 570 1110 390\"/><path d=\"M-30 1730C80 1630 190 1830 300 1730S520 1630 630 1730S850 1830 1110 1650\"/></g><g fill=\"#ffe0b5\" opacity=\".42\"><circle cx=\"95\" cy=\"430\" r=\"9\"/><circle cx=\"95\" cy=\"430\" r=\"3\" fill=\"#b94440\"/><circle cx=\"972\" cy=\"1740\" r=\"9\"/><circle cx=\"972\" cy=\"1740\" r=\"3\" fill=\"#b94440\"/></g>"
      else -> ""
    }
    // Palette colours are interpolated without escaping. A value containing a quote would break
    // the markup, and picture() would then cache null. The outer frame is inset 17 on each side:
    // 1080-34=1046 wide and 2160-34=2126 tall. The inner frame is inset 26: 1028 by 2108. Corners
    // are anchored 31 in from each edge. Right-side copies use x=1080-31=1049 with scale(-1 …),
    // and bottom copies use y=2160-31=2129 with scale(… -1), so each mirrors the top-left fragment
    // into its corner.
    return """<svg width="1080" height="2160" viewBox="0 0 1080 2160" xmlns="http://www.w3.org/2000/svg"><defs><linearGradient id="bg" x1="0" y1="0" x2="1" y2="1"><stop stop-color="${palette.dark}"/><stop offset=".27" stop-color="${palette.base}"/><stop offset=".59" stop-color="${palette.light}"/><stop offset="1" stop-color="${palette.dark}"/></linearGradient><linearGradient id="gold" x1="0" y1="0" x2="1" y2="1"><stop stop-color="${palette.frameDark}"/><stop offset=".18" stop-color="${palette.frameBright}"/><stop offset=".35" stop-color="${palette.frameLight}"/><stop offset=".57" stop-color="${palette.frameDark}"/><stop offset=".78" stop-color="${palette.frameBright}"/><stop offset="1" stop-color="${palette.frameDark}"/></linearGradient><linearGradient id="silk" x1="0" y1="0" x2="0" y2="1"><stop stop-color="${palette.bright}" stop-opacity=".4"/><stop offset=".24" stop-color="${palette.bright}" stop-opacity=".03"/><stop offset=".5" stop-color="${palette.dark}" stop-opacity=".15"/><stop offset=".7" stop-color="${palette.bright}" stop-opacity=".28"/><stop offset="1" stop-color="${palette.bright}" stop-opacity="0"/></linearGradient><radialGradient id="glow"><stop stop-color="#ffe5a5" stop-opacity=".4"/><stop offset="1" stop-color="#ffe5a5" stop-opacity="0"/></radialGradient><radialGradient id="bloom"><stop stop-color="${palette.bright}" stop-opacity=".28"/><stop offset="1" stop-color="${palette.bright}" stop-opacity="0"/></radialGradient></defs><rect width="1080" height="2160" fill="url(#bg)"/><ellipse cx="890" cy="130" rx="630" ry="480" fill="url(#bloom)"/><ellipse cx="210" cy="1900" rx="740" ry="420" fill="url(#bloom)"/>$decoration<path d="M-220 310C120 40 445 320 766 190S1235 -45 1330 180L1260 345C914 130 610 491 295 285S-30 254 -220 410Z" fill="url(#silk)"/><path d="M-45 271C190 107 412 332 701 239S940 148 1138 220" fill="none" stroke="#f9d799" stroke-width="1.8" opacity=".34"/><path d="M-188 2101C219 1746 544 2131 1113 1798L1200 2112C600 1918 389 2196 -188 2250Z" fill="url(#silk)"/><path d="M-38 2148C243 2070 386 2162 689 2126S965 2058 1137 2128" fill="none" stroke="url(#gold)" stroke-width="2.5" opacity=".64"/><path d="M-46 2162C240 2086 395 2178 700 2142S977 2076 1137 2142" fill="none" stroke="#f3dcab" stroke-width="1" opacity=".32"/><g opacity=".28" fill="#ffdfa1"><circle cx="965" cy="54" r="6"/><circle cx="808" cy="239" r="4"/><circle cx="1009" cy="118" r="3"/><circle cx="74" cy="1883" r="6"/><circle cx="55" cy="2023" r="3"/><circle cx="725" cy="2084" r="5"/><circle cx="1001" cy="2120" r="4"/><circle cx="711" cy="43" r="2"/></g><rect x="17" y="17" width="1046" height="2126" rx="25" fill="none" stroke="url(#gold)" stroke-width="5"/><rect x="26" y="26" width="1028" height="2108" rx="19" fill="none" stroke="#ffe8b0" stroke-width="1.1" opacity=".65"/><g transform="translate(31 31)">$corner</g><g transform="translate(1049 31) scale(-1 1)">$corner</g><g transform="translate(31 2129) scale(1 -1)">$corner</g><g transform="translate(1049 2129) scale(-1 -1)">$corner</g>$starSvg<g transform="translate(542 2114)" fill="none" stroke="url(#gold)" stroke-width="1.5"><path d="M-138 0H-48Q-30 0-18 -12L0 0L18 -12Q30 0 48 0H138M-19 0L0 12L19 0M-9 0L0 -9L9 0L0 9Z"/></g></svg>"""
  }
}
