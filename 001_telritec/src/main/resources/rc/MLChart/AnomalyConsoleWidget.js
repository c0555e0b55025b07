// N4 Energy Manager anomaly console and ML chart widget: the anomaly events table, or (MLChartWidget view) measured against expected values.
define(['../js/ev'], function (ev) {
  'use strict';

  // the data source's time range (BTimeRangeWidget start/end), else the last 30 days
  function span(cfg) {
    var t = cfg.timeRange || {}, end = Number(t.endTime) || Date.now();
    return { start: Math.round(Number(t.startTime) || end - 30 * 864e5), end: Math.round(end) };
  }

  function anomalyConsole(el, cfg, t) {
    // getAggregatorsList prefixes each ord with "station:|"
    var ords = cfg.bindings.map(function (b) { return b.ord; }).filter(function (o) { return o && o !== 'null'; })
      .map(function (o) { return o.replace(/^station:\|/, ''); });
    return ev.rpc('MachineLearning', 'getAnomalyEvents', [String(t.start), String(t.end), ords]).then(function (r) {
      ev.sub(el, 'Anomalies ' + ev.fmtDate(t.start) + ' - ' + ev.fmtDate(t.end));
      ev.table(el, ['Aggregator', 'Start', 'End', 'Deviation', 'Deviation %'], (r.eventsData || []).map(function (e) {
        return [e.name, ev.fmtDateTime(e.startTimeStamp), ev.fmtDateTime(e.endTimeStamp), ev.fmt(e.diffValues, e.units),
          ev.fmt(e.diffPercentages * 100) + ' %'];
      }));
    });
  }

  function mlChart(el, cfg, t) {
    var items = ev.bound(cfg.bindings);
    return Promise.all(items.map(function (b) {
      return ev.rpc('MachineLearning', 'getMLValues', [String(t.start), String(t.end), b.ord]);
    })).then(function (res) {
      res.forEach(function (r) {
        var d = r.data, pd = d.predictedData || [];
        var line = function (key) { return pd.map(function (p) { return { x: p.ts - t.start, y: ev.num(p[key]) }; }); };
        ev.h('div', { 'class': 'ev-title' }, el, d.name);
        var o = ev.timeAxis(pd.map(function (p) { return p.ts; }), t.start, t.end, 'H');
        o.series = [{ colour: '#3366cc', line: true, points: line('value') },
          { colour: '#888', line: true, dash: '4 3', width: 1, points: line('high') },
          { colour: '#888', line: true, dash: '4 3', width: 1, points: line('low') }];
        o.rects = (d.events || []).map(function (e) {
          return { x0: e.startTimeStamp - t.start, x1: e.endTimeStamp - t.start, y0: -Infinity, y1: Infinity, fill: 'rgba(220,57,18,0.18)' };
        });
        o.yLabel = d.units;
        ev.xy(el, o);
        ev.legend(el, [{ name: 'Measured', colour: '#3366cc' }, { name: 'Expected range', colour: '#888' },
          { name: 'Anomaly (' + (d.events || []).length + ')', colour: 'rgba(220,57,18,0.4)' }]);
      });
    });
  }

  return ev.widget(function (el, w) {
    var cfg = ev.config(w);
    return (/MLChartWidget$/.test(w.view) ? mlChart : anomalyConsole)(el, cfg, span(cfg));
  });
});
