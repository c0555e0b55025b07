// N4 Energy Manager estate view widget: the aggregators a tag query finds, placed by normalised x/y period values in four coloured quadrants.
define(['../js/ev'], function (ev) {
  'use strict';

  // NormaliserType names for the cost/area choices of an axis
  function normaliser(cost, area) { return cost && area ? 'COST_PER_AREA' : cost ? 'COST' : area ? 'OUT_PER_AREA' : 'OUT'; }

  // the aggregator tag query as an ord the station resolves to a table of aggregator ords
  function query(it) {
    var q = String(it.aggTag || it.siteTag || '').trim();
    if (/^(station:|local:)/.test(q)) { return q; }
    return 'station:|slot:/|' + (/^neql:/.test(q) ? q : 'neql:' + q);
  }

  function label(text, units) {
    units = ev.unescapeHtml(units);
    return units ? text + ' (' + units + ')' : text;
  }

  function plot(el, it, r, rows) {
    var pts = rows.filter(function (p) { return !ev.errorOf(p); });
    if (!pts.length) { throw new Error(rows.length ? ev.errorOf(rows[0]) : 'No aggregators found for ' + query(it)); }
    var key = r.name === 'year5' ? 'year' : r.name.toLowerCase(), tx = Number(it[key + 'X']) || 0, ty = Number(it[key + 'Y']) || 0;
    var lab = it.customQuadLabel || 'Zone', inf = Infinity;
    var quad = function (n, x0, x1, y0, y1) { return { x0: x0, x1: x1, y0: y0, y1: y1, fill: ev.colour(it['colourQuad' + n]), label: lab + ' ' + n }; };
    ev.sub(el, r.label);
    ev.xy(el, {
      series: [{ colour: '#3366cc', dots: true, labels: true, points: pts.map(function (p) { return { x: p.x, y: p.y, label: p.name }; }) },
        { points: [{ x: tx, y: ty }] }],
      rects: [quad(1, tx, inf, ty, inf), quad(2, -inf, tx, ty, inf), quad(3, -inf, tx, -inf, ty), quad(4, tx, inf, -inf, ty)],
      xLabel: label(it.xLabel || 'x', pts[0].xUnits),
      yLabel: label(it.yLabel || 'y', pts[0].yUnits)
    });
  }

  return ev.widget(function (el, w) {
    var items = ev.config(w).bindings.filter(function (b) { return b.aggTag || b.siteTag; });
    if (!items.length) { throw new Error('No estate query configured'); }
    var r = ev.range({ period: ev.prop(w, 'period', 'currentPeriod') }, ev.prop(w, 'timeRange', 'Month'));
    return Promise.all(items.map(function (it) {
      return ev.get('estate', { neqlQuery: query(it), start: r.start, end: r.end - 1,
        xAxisNormaliser: normaliser(it.costX, it.areaX), yAxisNormaliser: normaliser(it.costY, it.areaY) });
    })).then(function (res) {
      res.forEach(function (j, i) { plot(el, items[i], r, j.data || []); });
    });
  }, 'estateView');
});
