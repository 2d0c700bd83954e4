/* The page's mode: the app's choice for this page's section when the CshAppearance bridge is there. */
window.CshAppThemeProfile = {
  mode: function () {
    try { if (window.CshAppearance) return window.CshAppearance.getTheme(); } catch (e) {}
    return "original";
  }
};
