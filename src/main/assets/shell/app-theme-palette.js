/* The theme modes of shell/app-theme-tokens.json (colours in app-theme-variables.css). */
window.CshAppThemePalette = {
  original: { label: "默认原版", dark: true },
  light: { label: "清爽白", dark: false },
  dark: { label: "曜石黑", dark: true },
  navy: { label: "海洋蓝", dark: true },
  sand: { label: "暖杏金", dark: false },
  teal: { label: "翡翠绿", dark: false }
};
