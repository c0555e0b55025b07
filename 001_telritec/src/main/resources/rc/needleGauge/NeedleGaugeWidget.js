// N4 Energy Manager needle gauge widget: the first binding's period total shown by a needle on a half-circle dial with coloured bands.
define(['../js/ev'], function (ev) {
  'use strict';

  var BANDS = [[0, 0.6, '#5cb85c'], [0.6, 0.85, '#f0ad4e'], [0.85, 1, '#d9534f']];

  return ev.widget(function (el, w) {
    return ev.gauge(el, w, 'Day').then(function (g) {
      var svg = ev.svgRoot(el, 300, 230), cx = 150, cy = 150;
      svg.setAttribute('style', 'max-width:360px');
      BANDS.forEach(function (b) {
        ev.s('path', { d: ev.arc(cx, cy, 110, -90 + 180 * b[0], -90 + 180 * b[1]), fill: 'none', stroke: b[2], 'stroke-width': 16 }, svg);
      });
      for (var i = 0; i <= 10; i++) {
        var a = (-90 + 18 * i) * Math.PI / 180;
        ev.s('line', { x1: cx + 92 * Math.sin(a), y1: cy - 92 * Math.cos(a), x2: cx + (i % 5 ? 98 : 86) * Math.sin(a),
          y2: cy - (i % 5 ? 98 : 86) * Math.cos(a), stroke: '#555' }, svg);
      }
      var n = (-90 + 180 * g.frac) * Math.PI / 180;
      ev.s('line', { x1: cx, y1: cy, x2: cx + 100 * Math.sin(n), y2: cy - 100 * Math.cos(n), stroke: '#333', 'stroke-width': 4,
        'stroke-linecap': 'round', 'class': 'ev-needle' }, svg);
      ev.s('circle', { cx: cx, cy: cy, r: 8, fill: '#333' }, svg);
      ev.gaugeText(svg, g, cx, cy + 36);
    });
  });
});
