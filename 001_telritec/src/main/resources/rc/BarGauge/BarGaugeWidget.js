// N4 Energy Manager bar gauge widget: each binding's period total as a filled SVG bar on a common min..max scale with tick marks.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    return ev.totals(w, 'Day').then(function (list) {
      var min = Number(ev.prop(w, 'min', 0)) || 0, max = Number(ev.prop(w, 'max', 0));
      var top = Math.max.apply(null, list.map(function (x) { return x.value || 0; }));
      var ticks = ev.niceTicks(min, max > min ? max : Math.max(top, min + 1), 5);
      max = max > min ? max : ticks[ticks.length - 1];
      ev.sub(el, list[0].range.label);
      var svg = ev.svgRoot(el, 600, 40 + list.length * 50), X = function (v) { return 160 + (v - min) / (max - min) * 420; };
      list.forEach(function (x, i) {
        var y = 10 + i * 50, v = Math.max(min, Math.min(max, x.value || 0));
        ev.s('text', { x: 150, y: y + 20, 'text-anchor': 'end' }, svg, x.name);
        ev.s('rect', { x: 160, y: y + 6, width: 420, height: 22, fill: '#eeeeee' }, svg);
        ev.s('rect', { x: 160, y: y + 6, width: X(v) - 160, height: 22, fill: x.colour }, svg);
        ev.s('text', { x: 166, y: y + 42 }, svg, ev.fmt(x.value, x.units));
      });
      ticks.filter(function (t) { return t <= max; }).forEach(function (t) {
        var y = 16 + list.length * 50;
        ev.s('line', { x1: X(t), x2: X(t), y1: y - 6, y2: y, stroke: '#777' }, svg);
        ev.s('text', { x: X(t), y: y + 12, 'text-anchor': 'middle' }, svg, ev.fmt(t));
      });
    });
  });
});
