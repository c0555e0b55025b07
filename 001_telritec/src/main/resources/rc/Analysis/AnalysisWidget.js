// N4 Energy Manager ET analysis widget: a year of x (temperature) against y (energy) from ETAnalysis.calculate, with the ideal curve and its bounds.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    var ord = ev.prop(w, 'etAnalysisOrd', w.ord), year = Number(ev.prop(w, 'year', new Date().getFullYear()));
    var monthly = ev.prop(w, 'chartMode', 'daily') === 'monthly';
    return ev.rpc('ETAnalysis', 'calculate', [ord, year]).then(function (r) {
      var rows = (monthly ? r.monthlyData : r.series) || [], units = r.units || {}, ideal = r.ideal || {}, bound = ideal.boundary || {};
      var pts = rows.filter(function (p) { return ev.num(p.x) !== null && ev.num(p.y) !== null; }).map(function (p) {
        return { x: p.x, y: p.y, label: ev.fmtTime(p.ts, monthly ? 'M' : 'D') + ': ' + ev.fmt(p.x, units.x) + ', ' + ev.fmt(p.y, units.y) };
      });
      if (!pts.length) { throw new Error('No data for ' + year); }
      var curve = function (f) {
        return (ideal.plot || []).map(function (p) { return { x: p[0], y: p[1] * f }; }).sort(function (a, b) { return a.x - b.x; });
      };
      ev.sub(el, year + (monthly ? ', monthly' : ', daily') + ' values');
      ev.xy(el, {
        zero: false,
        series: [{ colour: '#3366cc', dots: true, points: pts }, { colour: '#333', line: true, points: curve(1) },
          { colour: '#999', line: true, dash: '4 3', width: 1, points: curve(1 + (bound.upper || 0)) },
          { colour: '#999', line: true, dash: '4 3', width: 1, points: curve(1 - (bound.lower || 0)) }],
        xLabel: units.x || 'x', yLabel: units.y || 'y'
      });
      ev.legend(el, [{ name: monthly ? 'Monthly values' : 'Daily values', colour: '#3366cc' }, { name: 'Ideal', colour: '#333' },
        { name: 'Bounds', colour: '#999' }]);
    });
  });
});
