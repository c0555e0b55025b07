// N4 Energy Manager LED dial widget: the first binding's period total as a ring of LEDs lit in proportion between min and max.
define(['../js/ev'], function (ev) {
  'use strict';

  var LEDS = 36;

  return ev.widget(function (el, w) {
    return ev.gauge(el, w, 'Day').then(function (g) {
      var svg = ev.svgRoot(el, 300, 280), lit = Math.round(g.frac * LEDS);
      svg.setAttribute('style', 'max-width:360px');
      for (var i = 0; i < LEDS; i++) {
        var a = (-150 + 300 * i / (LEDS - 1)) * Math.PI / 180;
        ev.s('circle', { cx: 150 + 110 * Math.sin(a), cy: 140 - 110 * Math.cos(a), r: 7, fill: i < lit ? g.colour : '#dddddd',
          'class': i < lit ? 'ev-led-on' : 'ev-led' }, svg);
      }
      ev.gaugeText(svg, g, 150, 140);
    });
  });
});
