// N4 Energy Manager line chart widget: each binding's aggregator data as an SVG line over the period and interval the data source chose.
define(['../js/ev'], function (ev) {
  'use strict';

  // periodandInterval.timeIntervals keys per period
  var KEYS = { Day: 'day', Week: 'week', Month: 'month', Year: 'year', year5: 'year5' };

  return ev.timeChart(function (w, cfg) {
    var pi = cfg.periodandInterval || {}, name = ev.range(null, pi.period || ev.prop(w, 'timeRange', 'Day')).name;
    return { range: name, interval: (pi.timeIntervals || {})[KEYS[name]] };
  }, function (el, list) {
    var ref = list.reduce(function (a, b) { return b.points.length > a.points.length ? b : a; });
    var o = ev.timeAxis(ref.points.map(function (p) { return p.ts; }), ref.range.start, ref.range.end, ref.interval);
    o.series = list.map(function (x) { return { colour: x.colour, line: true, points: ev.offsets(x) }; });
    o.yLabel = ref.units;
    ev.xy(el, o);
    ev.legend(el, list.map(function (x) {
      return { name: x.name + (x.range.label !== ref.range.label ? ' - ' + x.range.label : ''), units: x.units, colour: x.colour };
    }));
  });
});
