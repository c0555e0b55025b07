// N4 Energy Manager gauge widget: the first binding's period total as a 270 degree SVG arc between the min and max properties.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    return ev.gauge(el, w, 'Day').then(function (g) {
      var svg = ev.svgRoot(el, 300, 260);
      svg.setAttribute('style', 'max-width:360px');
      ev.s('path', { d: ev.arc(150, 140, 100, -135, 135), fill: 'none', stroke: '#e6e6e6', 'stroke-width': 22 }, svg);
      if (g.frac > 0) {
        ev.s('path', { d: ev.arc(150, 140, 100, -135, -135 + 270 * g.frac), fill: 'none', stroke: g.colour, 'stroke-width': 22 }, svg);
      }
      ev.gaugeText(svg, g, 150, 150);
    });
  });
});
