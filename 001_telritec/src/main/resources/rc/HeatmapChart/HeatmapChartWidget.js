// N4 Energy Manager heatmap widget: each binding's hourly aggregator data as a day-by-hour grid of SVG cells shaded by value.
define(['../js/ev'], function (ev) {
  'use strict';

  var DAY = 864e5;

  function dayIndex(ts, start) {
    var d = new Date(ts);
    return Math.round((new Date(d.getFullYear(), d.getMonth(), d.getDate()).getTime() - start) / DAY);
  }

  return ev.timeChart(function (w, cfg) {
    var name = ev.prop(w, 'timeRange', 'Week');
    return { rangeOf: function () { return ev.range(cfg.timePeriod, name); }, interval: 'H' };
  }, function (el, list) {
    list.forEach(function (x) {
      var days = dayIndex(x.range.end, x.range.start), rowH = Math.max(4, Math.min(18, 360 / days)), cw = 500 / 24;
      var max = Math.max.apply(null, x.points.map(function (p) { return Math.abs(p.v || 0); }).concat([1e-9]));
      ev.h('div', { 'class': 'ev-title' }, el, x.name + (x.units ? ' (' + x.units + ')' : ''));
      var svg = ev.svgRoot(el, 600, 30 + days * rowH), every = Math.ceil(14 / rowH);
      for (var hr = 0; hr < 24; hr += 3) { ev.s('text', { x: 90 + hr * cw, y: 12 }, svg, (hr < 10 ? '0' : '') + hr + ':00'); }
      for (var d = 0; d < days; d += every) {
        ev.s('text', { x: 84, y: 20 + (d + 0.8) * rowH, 'text-anchor': 'end' }, svg, ev.fmtDate(x.range.start + d * DAY + DAY / 2));
      }
      x.points.forEach(function (p) {
        if (p.v === null) { return; }
        var cell = ev.s('rect', { x: 90 + new Date(p.ts).getHours() * cw, y: 20 + dayIndex(p.ts, x.range.start) * rowH, width: cw - 1,
          height: rowH - 1, fill: x.colour, 'fill-opacity': Math.max(0.05, Math.abs(p.v) / max).toFixed(2) }, svg);
        ev.s('title', null, cell, ev.fmtDateTime(p.ts) + ': ' + ev.fmt(p.v, x.units));
      });
    });
  });
});
