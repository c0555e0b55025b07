// N4 Energy Manager stacked bar chart widget: bindings of the same category stacked per interval, one column per category, with category totals.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.timeChart(function (w) {
    return { range: ev.prop(w, 'timeRange', 'Week') };
  }, function (el, list) {
    ev.bars(el, list, true);
    var sums = {};
    list.forEach(function (x) {
      var key = x.category || 'Total';
      sums[key] = (sums[key] || 0) + x.points.reduce(function (a, p) { return a + (p.v || 0); }, 0);
    });
    ev.table(el, ['Category', 'Total'], Object.keys(sums).map(function (k) { return [k, ev.fmt(sums[k], list[0].units)]; }));
  });
});
