// N4 Energy Manager pie chart widget: each binding's period total as a slice of an SVG pie, with each share in the legend.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    return ev.totals(w, 'Month').then(function (list) {
      var rows = list.filter(function (x) { return x.value > 0; });
      var sum = rows.reduce(function (a, x) { return a + x.value; }, 0), a = 0;
      if (!sum) { throw new Error('No data for ' + list[0].range.label); }
      ev.sub(el, list[0].range.label);
      var svg = ev.svgRoot(el, 300, 300);
      svg.setAttribute('style', 'max-width:320px');
      rows.forEach(function (x) {
        var da = x.value / sum * 360;
        var slice = da > 359.99 ? ev.s('circle', { cx: 150, cy: 150, r: 130, fill: x.colour }, svg) :
          ev.s('path', { d: ev.arc(150, 150, 130, a, a + da) + 'L150,150Z', fill: x.colour, stroke: '#fff' }, svg);
        ev.s('title', null, slice, x.name + ': ' + ev.fmt(x.value, x.units));
        a += da;
      });
      ev.legend(el, rows.map(function (x) {
        return { name: x.name + ': ' + ev.fmt(x.value, x.units) + ' (' + (x.value / sum * 100).toFixed(1) + '%)', colour: x.colour };
      }));
    });
  });
});
