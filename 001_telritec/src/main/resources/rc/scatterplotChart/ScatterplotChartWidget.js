// N4 Energy Manager scatterplot widget: the first binding's values (x) against each further binding's values (y), interval by interval.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.timeChart(function (w) {
    return { range: ev.prop(w, 'timeRange', 'Month') };
  }, function (el, list) {
    if (list.length < 2) { throw new Error('A scatterplot needs two bindings: x first, then y'); }
    var xs = list[0], ys = list.slice(1);
    ev.xy(el, {
      zero: false,
      series: ys.map(function (y) {
        return { colour: y.colour, dots: true, points: y.points.map(function (p, i) {
          var x = xs.points[i] ? xs.points[i].v : null;
          return { x: x, y: p.v, label: ev.fmtTime(p.ts, y.interval) + ': ' + ev.fmt(x, xs.units) + ', ' + ev.fmt(p.v, y.units) };
        }) };
      }),
      xLabel: xs.name + (xs.units ? ' (' + xs.units + ')' : ''),
      yLabel: ys.length === 1 ? ys[0].name + (ys[0].units ? ' (' + ys[0].units + ')' : '') : ''
    });
    ev.legend(el, ys);
  });
});
