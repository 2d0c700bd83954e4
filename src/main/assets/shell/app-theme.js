/* Applies a mode to the page; the app calls applyNative on every theme change. */
window.CshAppTheme = {
  apply: function (mode) {
    var entry = window.CshAppThemePalette[mode];
    if (!entry) return;
    var root = document.documentElement;
    root.setAttribute("data-app-theme", mode);
    root.style.colorScheme = entry.dark ? "dark" : "light";
  },
  applyNative: function (mode) {
    document.documentElement.setAttribute("data-app-native", "");
    this.apply(mode);
  },
  select: function (mode) { if (window.CshAppearance) window.CshAppearance.selectTheme(mode); },
  showPicker: function () { if (window.CshAppearance) window.CshAppearance.showThemePicker(); }
};
window.CshAppTheme.apply(window.CshAppThemeProfile.mode());
