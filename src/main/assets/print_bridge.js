// Runs before the page's own scripts. In the popup overlay, a page that closes itself
// (window.close()) closes the overlay through AndroidPopup.close().
(function () {
  if (window.AndroidPopup) {
    window.close = function () { window.AndroidPopup.close(); };
  }
})();
