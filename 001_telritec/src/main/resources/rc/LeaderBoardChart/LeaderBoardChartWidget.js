// N4 Energy Manager leaderboard widget: aggregators from a tag query (and listed ords) ranked by period total in a paged table.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    var cfg = ev.config(w), head = cfg.bindings[0] || {}, tp = cfg.tableProps || {};
    var queries = [head.neql].concat(cfg.bindings.slice(1).map(function (b) { return b.ord; }))
      .filter(function (q) { return q && q !== 'null'; });
    if (!queries.length) { throw new Error('No data bindings configured'); }
    var r = ev.range(head, ev.prop(w, 'timeRange', 'Month'));
    return Promise.all(queries.map(function (q) {
      return ev.get('aggext', { neqlQuery: q, interval: ev.interval(w, r), start: r.start, end: r.end - 1, period: r.name,
        aggregate: true, cost: !!ev.prop(w, 'cost', false) });
    })).then(function (res) {
      var seen = {}, rows = [];
      res.forEach(function (j) {
        (j.data || []).forEach(function (d) {
          if (!ev.errorOf(d) && !seen[d.ord]) { seen[d.ord] = true; rows.push(d); r = ev.rebase(r, d.startTs); }
        });
      });
      if (!rows.length) { throw new Error('No aggregators found for ' + queries.join(', ')); }
      var asc = ev.prop(w, 'sortOrder', 'ascending') !== 'descending';
      rows.sort(function (a, b) { return asc ? a.value - b.value : b.value - a.value; });
      var total = rows.reduce(function (a, d) { return a + (d.value || 0); }, 0), size = Number(tp.pageSize) || 20, page = 0;
      if (tp.showPeriod) { ev.sub(el, r.label); }
      var box = ev.h('div', null, el), nav = ev.h('div', { 'class': 'ev-noprint' }, el), pages = Math.ceil(rows.length / size);
      var show = function () {
        box.textContent = '';
        ev.table(box, ['#', 'Aggregator', 'Value'].concat(tp.showPercent ? ['Share'] : []), rows.slice(page * size, (page + 1) * size).map(function (d, i) {
          return [page * size + i + 1, d.name, ev.fmt(d.value, ev.unescapeHtml(d.units))]
            .concat(tp.showPercent ? [total ? (d.value / total * 100).toFixed(1) + ' %' : '-'] : []);
        }));
        nav.textContent = '';
        if (pages > 1) {
          ev.h('button', { type: 'button' }, nav, '<').onclick = function () { page = Math.max(0, page - 1); show(); };
          ev.h('span', null, nav, ' Page ' + (page + 1) + ' of ' + pages + ' ');
          ev.h('button', { type: 'button' }, nav, '>').onclick = function () { page = Math.min(pages - 1, page + 1); show(); };
        }
      };
      show();
    });
  }, 'leaderBoardChart');
});
