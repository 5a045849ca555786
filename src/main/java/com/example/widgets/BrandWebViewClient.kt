package com.example.widgets

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.services.VideoSourceParser

class BrandWebViewClient(
    private val isPageLoadingState: MutableState<Boolean>,
    private val isBrandingReadyState: MutableState<Boolean>,
    private val loadEpochState: MutableIntState,
    private val canGoBackState: MutableState<Boolean>,
    private val webErrorState: MutableState<String?>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val target = request?.url?.toString().orEmpty()
        if (!VideoSourceParser.isSafeHttpUrl(target)) return true
        if (request?.isForMainFrame != false) {
            isPageLoadingState.value = true
            isBrandingReadyState.value = false
            loadEpochState.intValue++
        }
        return false
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        canGoBackState.value = view?.canGoBack() == true
        injectStylingAndBranding(view, signalReady = true)
    }

    /**
     * Injects the cleanup script into the page; when [signalReady] is true the script
     * reports back through the brand bridge once the page is clean.
     */
    fun injectStylingAndBranding(view: WebView?, signalReady: Boolean) {
        val notifyFlag = if (signalReady) "true" else "false"
        val js = """
                  (function() {
                    try {
                      var css = `
                        /* Completely hide footer, disclaimers, copyright, ads, and source logos */
                        footer, #footer, .footer, .site-footer, .main-footer, .site-info,
                        .copyright, .disclaimer, .footer-copyright, .footer-links,
                        .footer-content, .footer-bottom, .bottom-footer, .sub-footer,
                        [class*="footer" i], [id*="footer" i], [class*="copyright" i], [class*="disclaimer" i],
                        .ads, .ad-banner, .advertisement, [id*="ad-" i], [class*="ad-" i],
                        .social-share, .share-buttons, .telegram-banner, .donate-box,
                        img[src*="hdplay" i], img[alt*="hdplay" i], img[src*="hdhub" i], img[alt*="hdhub" i],
                        img[src*="hub4u" i], img[alt*="hub4u" i], img[src*="play4u" i], img[alt*="play4u" i],
                        img[src*="logo" i]:not(.yfh-keep) {
                          display: none !important;
                          visibility: hidden !important;
                          height: 0 !important;
                          min-height: 0 !important;
                          max-height: 0 !important;
                          padding: 0 !important;
                          margin: 0 !important;
                          opacity: 0 !important;
                          pointer-events: none !important;
                          overflow: hidden !important;
                        }
                        /* Branded replacement style for Yellow Flix Hub */
                        .yfh-brand-box {
                          display: inline-flex !important;
                          align-items: center !important;
                          font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif !important;
                          text-decoration: none !important;
                          padding: 2px 4px !important;
                          line-height: 1.1 !important;
                          visibility: visible !important;
                          opacity: 1 !important;
                        }
                      `;
                      var style = document.getElementById('yfh-custom-style');
                      if (!style) {
                        style = document.createElement('style');
                        style.id = 'yfh-custom-style';
                        style.type = 'text/css';
                        style.appendChild(document.createTextNode(css));
                        (document.head || document.documentElement).appendChild(style);
                      }

                      // CRITICAL: Separate non-global test regex from global replace regex so lastIndex NEVER skips nodes!
                      var BRAND_TEST_RE = /(?:hd[\s\-_]*play[\s\-_]*4[\s\-_]*u|hd[\s\-_]*hub[\s\-_]*4[\s\-_]*u|hd[\s\-_]*play|hd[\s\-_]*hub|hub[\s\-_]*4[\s\-_]*u|play[\s\-_]*4[\s\-_]*u|hubcloud)(?:\.[a-z0-9-]+)?/i;
                      var BRAND_REPLACE_RE = /(?:hd[\s\-_]*play[\s\-_]*4[\s\-_]*u|hd[\s\-_]*hub[\s\-_]*4[\s\-_]*u|hd[\s\-_]*play|hd[\s\-_]*hub|hub[\s\-_]*4[\s\-_]*u|play[\s\-_]*4[\s\-_]*u|hubcloud)(?:\.[a-z0-9-]+)?/gi;

                      var isCleaning = false;

                      function hideFooterAndCopyright() {
                        if (!document.body) return;
                        var nodes = document.querySelectorAll('footer, div, p, span, section, a, nav, ul');
                        for (var i = 0; i < nodes.length; i++) {
                          var el = nodes[i];
                          if (!el || el.dataset.yfhHidden === '1') continue;
                          if (el.classList && el.classList.contains('yfh-brand-box')) continue;
                          if (el.querySelector && (el.querySelector('video, iframe, main, .yfh-brand-box') || el.tagName === 'MAIN' || el.tagName === 'BODY')) continue;
                          var txt = (el.innerText || el.textContent || '').trim();
                          if (txt.length === 0 || txt.length > 650) continue;
                          if (
                            /Made with Love by|Watch Movies & Series in HD/i.test(txt) ||
                            ((BRAND_TEST_RE.test(txt) || /Yellow Flix Hub/i.test(txt)) && /Copyright|©|Privacy Policy|Terms of Use|DMCA|Disclaimer/i.test(txt)) ||
                            /Privacy Policy[\s\S]{0,60}Terms of Use/i.test(txt) ||
                            /^(Privacy Policy|Terms of Use|DMCA|Disclaimer)$/i.test(txt)
                          ) {
                            el.dataset.yfhHidden = '1';
                            el.style.setProperty('display', 'none', 'important');
                            el.style.setProperty('visibility', 'hidden', 'important');
                            el.style.setProperty('height', '0px', 'important');
                            el.style.setProperty('overflow', 'hidden', 'important');
                          }
                        }
                      }

                      function replaceLogo() {
                        if (!document.body) return;
                        var containers = document.querySelectorAll(
                          '.logo, .site-logo, .navbar-brand, header a[href="/"], header a[href="./"], header a[href*="hdplay"], header a[href*="hdhub"], header .brand, nav a[href="/"], a.navbar-brand, [class*="logo" i], [id*="logo" i], [class*="brand" i]'
                        );
                        for (var c = 0; c < containers.length; c++) {
                          var box = containers[c];
                          if (!box || box.closest('footer') || box.dataset.yfhHidden === '1') continue;
                          if (box.classList && box.classList.contains('yfh-brand-box')) continue;
                          if (box.querySelector && box.querySelector('.yfh-brand-box')) continue;
                          // Avoid replacing huge wrapper sections
                          if (box.querySelector && box.querySelector('video, iframe, main, article')) continue;
                          var boxText = (box.textContent || '').trim();
                          if (boxText.length > 60 && !BRAND_TEST_RE.test(boxText)) continue;

                          var media = box.querySelectorAll('img, svg, picture');
                          for (var j = 0; j < media.length; j++) {
                            media[j].style.setProperty('display', 'none', 'important');
                          }

                          var childNodes = Array.prototype.slice.call(box.childNodes);
                          for (var k = 0; k < childNodes.length; k++) {
                            var cn = childNodes[k];
                            if (cn.nodeType === 3 && (cn.nodeValue || '').trim().length > 0) {
                              cn.nodeValue = '';
                            } else if (cn.nodeType === 1 && !cn.classList.contains('yfh-brand-box')) {
                              var cnText = (cn.textContent || '').trim();
                              if (
                                BRAND_TEST_RE.test(cnText) ||
                                BRAND_TEST_RE.test(boxText) ||
                                cn.tagName === 'IMG' ||
                                cn.tagName === 'SVG' ||
                                /^(hd|hub|play|4u|tv)$/i.test(cnText)
                              ) {
                                cn.style.setProperty('display', 'none', 'important');
                              }
                            }
                          }

                          var badge = document.createElement('span');
                          badge.className = 'yfh-brand-box';
                          badge.innerHTML = '<span style="color:#F59E0B;font-weight:900;font-size:18px;letter-spacing:0.4px;">Yellow</span>' +
                                            '<span style="color:#FFFFFF;font-weight:700;font-size:18px;margin-left:5px;letter-spacing:0.4px;">Flix Hub</span>';
                          box.appendChild(badge);
                        }

                        // Catch split-span brand names anywhere in headers/navs/headings (e.g. <span>HD</span><span>Hub4u</span>)
                        var brandParents = document.querySelectorAll('header a, header h1, header h2, header span, header div, nav a, h1, h2, h3, .title, .heading, [class*="title" i], [class*="header" i]');
                        for (var p = 0; p < brandParents.length; p++) {
                          var el = brandParents[p];
                          if (!el || el.dataset.yfhHidden === '1' || el.closest('.yfh-brand-box')) continue;
                          if (el.querySelector && el.querySelector('video, iframe, main, article, section, ul, nav, .yfh-brand-box')) continue;
                          var combined = (el.textContent || '').trim();
                          if (combined.length > 0 && combined.length <= 45 && BRAND_TEST_RE.test(combined)) {
                            // If children split the brand name across spans, replace whole compact element
                            if (el.children && el.children.length > 0 && el.children.length <= 5) {
                              var compactText = combined.replace(/\s+/g, '');
                              if (/^(?:hdplay4u|hdhub4u|hdplay|hdhub)(?:\.[a-z0-9-]+)?$/i.test(compactText)) {
                                el.innerHTML = '<span class="yfh-brand-box"><span style="color:#F59E0B;font-weight:900;font-size:18px;">Yellow</span><span style="color:#FFFFFF;font-weight:700;font-size:18px;margin-left:5px;">Flix Hub</span></span>';
                              }
                            }
                          }
                        }

                        // Hide any standalone logo images anywhere on the page
                        var standalones = document.querySelectorAll('img[src*="logo" i], img[alt*="hdplay" i], img[alt*="hdhub" i], img[src*="hdplay" i], img[src*="hdhub" i], img[src*="hub4u" i], img[src*="play4u" i]');
                        for (var s = 0; s < standalones.length; s++) {
                          if (!standalones[s].closest('.yfh-brand-box')) {
                            standalones[s].style.setProperty('display', 'none', 'important');
                          }
                        }
                      }

                      function scrubAllBrandText() {
                        if (document.title && BRAND_TEST_RE.test(document.title)) {
                          document.title = document.title.replace(BRAND_REPLACE_RE, 'Yellow Flix Hub');
                        }
                        if (!document.body) return;
                        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
                        var node;
                        while ((node = walker.nextNode())) {
                          var val = node.nodeValue;
                          if (!val || !BRAND_TEST_RE.test(val)) continue;
                          var parent = node.parentElement;
                          if (!parent) continue;
                          var tag = parent.tagName;
                          if (tag === 'SCRIPT' || tag === 'STYLE' || tag === 'NOSCRIPT' || tag === 'TEXTAREA') continue;
                          if (parent.closest && parent.closest('.yfh-brand-box')) continue;
                          node.nodeValue = val.replace(BRAND_REPLACE_RE, 'Yellow Flix Hub');
                        }
                        // Also scrub placeholder, alt, title, aria-label attributes
                        var attrs = document.querySelectorAll('[placeholder], [alt], [title], [aria-label]');
                        for (var i = 0; i < attrs.length; i++) {
                          var item = attrs[i];
                          ['placeholder', 'alt', 'title', 'aria-label'].forEach(function(attrName) {
                            var v = item.getAttribute(attrName);
                            if (v && BRAND_TEST_RE.test(v)) {
                              item.setAttribute(attrName, v.replace(BRAND_REPLACE_RE, 'Yellow Flix Hub'));
                            }
                          });
                        }
                      }

                      function runCleanup() {
                        if (isCleaning) return;
                        isCleaning = true;
                        try {
                          hideFooterAndCopyright();
                          replaceLogo();
                          scrubAllBrandText();
                        } finally {
                          isCleaning = false;
                        }
                      }

                      function finishAndRevealWhenClean(attempt) {
                        runCleanup();
                        var bodyReady = !!(document.body && (document.body.innerText || '').trim().length > 0);
                        var textNow = document.body ? (document.body.innerText || '') : '';
                        var stillLeaking = BRAND_TEST_RE.test(textNow);
                        if ((!bodyReady || stillLeaking) && attempt < 12) {
                          setTimeout(function() {
                            finishAndRevealWhenClean(attempt + 1);
                          }, 110);
                        } else if (window.AndroidBrandBridge) {
                          runCleanup();
                          window.AndroidBrandBridge.onBrandingReady();
                        }
                      }

                      runCleanup();

                      // Install synchronous MutationObserver + SPA/Category/Home click hooks so clicking ANYWHERE NEVER flashes HDHub4u/HDPlay4u
                      if (!window.__yfhObserverInstalled) {
                        window.__yfhObserverInstalled = true;

                        var obs = new MutationObserver(function() {
                          runCleanup();
                        });
                        obs.observe(document.documentElement || document.body, {
                          childList: true,
                          subtree: true,
                          characterData: true
                        });

                        var triggerRouteMask = function() {
                          if (window.AndroidBrandBridge) {
                            window.AndroidBrandBridge.onNavigationStart();
                          }
                          runCleanup();
                          setTimeout(function() { finishAndRevealWhenClean(0); }, 180);
                        };

                        var wrapHistory = function(fnName) {
                          var orig = history[fnName];
                          if (typeof orig === 'function') {
                            history[fnName] = function() {
                              var ret = orig.apply(this, arguments);
                              triggerRouteMask();
                              return ret;
                            };
                          }
                        };
                        wrapHistory('pushState');
                        wrapHistory('replaceState');
                        window.addEventListener('popstate', triggerRouteMask);
                        window.addEventListener('hashchange', triggerRouteMask);

                        // Intercept clicks on Home, Category tabs, and internal navigation links
                        document.addEventListener('click', function(ev) {
                          try {
                            var target = ev.target;
                            var link = target && target.closest ? target.closest('a, button, [role="tab"], [role="menuitem"], nav *, header *') : null;
                            if (link) {
                              var href = link.getAttribute ? (link.getAttribute('href') || '') : '';
                              var inNavOrHeader = !!(link.closest && link.closest('header, nav, [class*="menu" i], [class*="cat" i], [class*="nav" i], [class*="tab" i]'));
                              if (inNavOrHeader || (href && href !== '#' && href.indexOf('javascript:') !== 0)) {
                                if (window.AndroidBrandBridge) {
                                  window.AndroidBrandBridge.onNavigationStart();
                                }
                                setTimeout(function() { finishAndRevealWhenClean(0); }, 220);
                              }
                            }
                          } catch (_) {}
                          setTimeout(runCleanup, 40);
                          setTimeout(runCleanup, 180);
                          setTimeout(runCleanup, 450);
                        }, true);

                        // Periodic lightweight guard for lazy-loaded category carousels/banners
                        setInterval(runCleanup, 900);

                        // Fullscreen listeners
                        var fsHandler = function() {
                          var isFs = !!(document.fullscreenElement || document.webkitFullscreenElement || document.mozFullScreenElement);
                          if (window.AndroidFullscreenBridge) {
                            if (isFs) window.AndroidFullscreenBridge.onEnterFs();
                            else window.AndroidFullscreenBridge.onExitFs();
                          }
                        };
                        document.addEventListener('fullscreenchange', fsHandler);
                        document.addEventListener('webkitfullscreenchange', fsHandler);
                      }

                      if ($notifyFlag && window.AndroidBrandBridge) {
                        setTimeout(function() {
                          finishAndRevealWhenClean(0);
                        }, 120);
                      }
                    } catch(e) {
                      if ($notifyFlag && window.AndroidBrandBridge) {
                        window.AndroidBrandBridge.onBrandingReady();
                      }
                    }
                  })();
                """.trimIndent()
        view?.evaluateJavascript(js, null)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (!url.isNullOrBlank() && url != "about:blank") {
            isPageLoadingState.value = true
            isBrandingReadyState.value = false
            loadEpochState.intValue++
            injectStylingAndBranding(view, signalReady = false)
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        canGoBackState.value = view?.canGoBack() == true
        injectStylingAndBranding(view, signalReady = false)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        canGoBackState.value = view?.canGoBack() == true
        injectStylingAndBranding(view, signalReady = true)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        isPageLoadingState.value = false
        isBrandingReadyState.value = true
        webErrorState.value = "Web player renderer stopped. Tap Retry to reload."
        return true
    }
}
