// N4 Energy Manager shared widget code: widget life cycle, data-source parsing, time ranges, REST and RPC calls, SVG and HTML drawing.
define([], function () {
  'use strict';

  var SVGNS = 'http://www.w3.org/2000/svg';
  var PALETTE = ['#3366cc', '#dc3912', '#ff9900', '#109618', '#990099', '#0099c6', '#dd4477', '#66aa00', '#b82e2e', '#316395'];
  var MONTHS = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];
  // BTimeInterval tags (and REST codes) to the interval codes BRestApi accepts
  var INTERVALS = { defaultInterval: 'Default', 'default': 'Default', quarterHour: '15M', halfHour: '30M', hour: 'H', day: 'D',
    week: 'W', month: 'M', year: 'Y', '15M': '15M', '30M': '30M', '60M': '60M', H: 'H', D: 'D', W: 'W', M: 'M', Y: 'Y', Default: 'Default' };
  var RANGES = { day: 'Day', week: 'Week', month: 'Month', year: 'Year', year5: 'year5' };
  var DEFAULT_INTERVAL = { Day: 'H', Week: 'D', Month: 'D', Year: 'M', year5: 'Y' };
  // widget type name -> module path under rc/
  var MODULES = {
    AnalysisChartWidget: 'Analysis/AnalysisWidget', BarChartWidget: 'BarChart/BarChartWidget', BarGaugeWidget: 'BarGauge/BarGaugeWidget',
    EstateViewWidget: 'EstateView/EstateViewWidget', GaugeWidget: 'Gauge/GaugeWidget', HeatmapChartWidget: 'HeatmapChart/HeatmapChartWidget',
    KioskWidget: 'Kiosk/KioskWidget', LeaderBoardChartWidget: 'LeaderBoardChart/LeaderBoardChartWidget', LedDialWidget: 'LedDial/LedDialWidget',
    LineChartWidget: 'LineChart/LineChartWidget', AnomalyConsoleWidget: 'MLChart/AnomalyConsoleWidget', MLChartWidget: 'MLChart/AnomalyConsoleWidget',
    StackedBarChartWidget: 'StackedBarChart/StackedBarChartWidget', NeedleGaugeWidget: 'needleGauge/NeedleGaugeWidget',
    PieChartWidget: 'pieChart/PieChartWidget', RankingChartWidget: 'rankingChart/RankingChartWidget',
    ScatterplotChartWidget: 'scatterplotChart/ScatterplotChartWidget', VerticalMenuWidget: 'VerticalMenu/VerticalMenuWidget',
    PopOutMenuWidget: 'VerticalMenu/PopOutMenuWidget', TreeMenuWidget: 'VerticalMenu/TreeMenuWidget', TestWidget: 'widgetJS/js/TestWidget'
  };

  var CSS = '.ev-w{font:13px/1.4 Arial,sans-serif;color:#222}.ev-title{font-weight:bold;margin:2px 0 6px}' +
    '.ev-sub{color:#666;font-size:12px;margin-bottom:4px}.ev-msg{padding:12px;color:#a00;white-space:pre-wrap}' +
    '.ev-chart{display:block;max-width:100%}.ev-chart text{font:11px Arial,sans-serif;fill:#444}.ev-grid{stroke:#e3e3e3}' +
    '.ev-legend{margin:4px 0}.ev-legend span{margin-right:14px;white-space:nowrap}.ev-legend i{display:inline-block;width:10px;height:10px;margin-right:4px}' +
    '.ev-table{border-collapse:collapse;width:100%}.ev-table th,.ev-table td{text-align:left;padding:4px 8px;border-bottom:1px solid #ddd}' +
    '.ev-hbar{display:flex;align-items:center;margin:3px 0}.ev-hbar>span{width:30%;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}' +
    '.ev-hbar>div{flex:1;background:#eee;height:16px;margin:0 8px}.ev-hbar>div>div{height:100%}.ev-hbar>b{width:22%;font-weight:normal;text-align:right}' +
    '.ev-tiles{display:flex;flex-wrap:wrap;gap:12px}.ev-tile{flex:1 1 180px;padding:14px;border-radius:6px;color:#fff}' +
    '.ev-tile big{display:block;font-size:34px;font-weight:bold}.ev-menu ul{list-style:none;margin:0;padding:0}' +
    '.ev-menu .ev-item{display:block;padding:5px 10px;color:#234;text-decoration:none;cursor:pointer}.ev-menu .ev-item:hover{background:#e8eef6}' +
    '.ev-menu img{width:16px;height:16px;vertical-align:middle;margin-right:6px}.ev-menu .ev-sep{border-top:1px solid #ccc;margin:4px 0}' +
    '.ev-tree .ev-fold:not(.ev-open)>ul,.ev-vertical .ev-fold:not(.ev-open)>ul{display:none}.ev-tree ul ul{padding-left:16px}.ev-vertical ul ul .ev-item{padding-left:24px}' +
    '.ev-popout li{position:relative}.ev-popout li>ul{display:none;position:absolute;left:100%;top:0;min-width:160px;background:#fff;' +
    'border:1px solid #ccc;z-index:10}.ev-popout li:hover>ul{display:block}.ev-popout{width:200px}' +
    '.ev-form input{margin:2px 4px 2px 0}.ev-form ul{list-style:none;padding-left:18px}.ev-form button{margin:2px}' +
    '.ev-report{display:grid;grid-template-columns:repeat(auto-fill,minmax(420px,1fr));gap:12px}' +
    '.ev-cell{border:1px solid #ddd;padding:8px;break-inside:avoid;page-break-inside:avoid}' +
    '@media print{.ev-noprint{display:none}.ev-cell{border:0}}';

  function style() {
    if (document.getElementById('ev-style')) { return; }
    h('style', { id: 'ev-style' }, document.head, CSS);
  }

  // ---- DOM helpers ----
  function h(tag, attrs, parent, text) {
    var e = document.createElement(tag);
    Object.keys(attrs || {}).forEach(function (k) { e.setAttribute(k, attrs[k]); });
    if (text !== undefined && text !== null) { e.textContent = String(text); }
    if (parent) { parent.appendChild(e); }
    return e;
  }

  function s(tag, attrs, parent, text) {
    var e = document.createElementNS(SVGNS, tag);
    Object.keys(attrs || {}).forEach(function (k) { e.setAttribute(k, attrs[k]); });
    if (text !== undefined && text !== null) { e.textContent = String(text); }
    if (parent) { parent.appendChild(e); }
    return e;
  }

  function message(el, text) { return h('div', { 'class': 'ev-msg' }, el, text); }
  function sub(el, text) { return h('div', { 'class': 'ev-sub' }, el, text); }

  // decode the HTML entities the station puts in unit names (escapeHtml4)
  function unescapeHtml(t) {
    var ta = document.createElement('textarea');
    ta.innerHTML = t || '';
    return ta.value;
  }

  // ---- widget life cycle ----
  // widget drawn by render(el, w) once the station's licence feature (if named) is active
  function widget(render, feature) {
    function Widget() {}
    Widget.prototype.initialize = function (el, nw) {
      nw = nw || window.niagaraWidget || {};
      style();
      el.textContent = '';
      el.classList.add('ev-w');
      el.dataset.state = 'loading';
      var w = { el: el, ord: nw.ord || '', view: nw.view || '', props: nw.props || {} };
      if (typeof w.props.title === 'string' && w.props.title) { h('div', { 'class': 'ev-title' }, el, w.props.title); }
      return Promise.resolve(feature && licensed(el, w, feature)).then(function () { return render(el, w); }).then(function () {
        el.dataset.state = 'ready';
      }, function (err) {
        el.textContent = '';
        message(el, (err && err.message) || String(err));
        el.dataset.state = 'error';
      });
    };
    return Widget;
  }

  function prop(w, name, def) {
    var v = w.props[name];
    return v === undefined || v === null || v === '' ? def : v;
  }

  // ---- data source JSON (as 004's BDataSourceFe writes it) ----
  function config(w) {
    var d = w.props.data;
    if (d && typeof d === 'object') { d = typeof d.data === 'string' ? d.data : JSON.stringify(d); }
    var c;
    try { c = JSON.parse(typeof d === 'string' && d ? d : '{}'); } catch (e) { throw new Error('Invalid data configuration: ' + e.message); }
    c.bindings = (c.staticBindings && c.staticBindings.bindings) || [];
    return c;
  }

  function bound(list) {
    var out = list.filter(function (b) { return b && b.ord && b.ord !== 'null'; });
    if (!out.length) { throw new Error('No data bindings configured'); }
    return out;
  }

  // ---- time ranges from a binding's period/time and the widget's range ----
  function rangeName(n) { return RANGES[String(n || '').toLowerCase()] || 'Day'; }

  function shift(d, name, n) {
    var x = new Date(d.getTime());
    if (name === 'Day') { x.setDate(x.getDate() + n); }
    if (name === 'Week') { x.setDate(x.getDate() + 7 * n); }
    if (name === 'Month') { x.setMonth(x.getMonth() + n); }
    if (name === 'Year') { x.setFullYear(x.getFullYear() + n); }
    if (name === 'year5') { x.setFullYear(x.getFullYear() + 5 * n); }
    return x;
  }

  // a week starts on the day the station's weekStart names: the station moves a Week query to it (see rebase)
  function range(item, name) {
    name = rangeName(name);
    item = item || {};
    var ref = item.period === 'custom' && item.time ? new Date(item.time) : new Date();
    if (isNaN(ref.getTime())) { ref = new Date(); }
    var st = new Date(ref.getFullYear(), ref.getMonth(), ref.getDate());
    if (name === 'Month') { st.setDate(1); }
    if (name === 'Year' || name === 'year5') { st = new Date(ref.getFullYear() - (name === 'year5' ? 4 : 0), 0, 1); }
    if (item.period === 'lastPeriod') { st = shift(st, name, -1); }
    return span(name, st);
  }

  function span(name, st) {
    var en = shift(st, name, 1);
    var label = name === 'Year' ? String(st.getFullYear()) : name === 'year5' ? st.getFullYear() + '-' + (en.getFullYear() - 1) :
      name === 'Month' ? MONTHS[st.getMonth()] + ' ' + st.getFullYear() : (name === 'Week' ? 'Week of ' : '') + fmtDate(st.getTime());
    return { name: name, start: st.getTime(), end: en.getTime(), label: label };
  }

  // the range the station answered for (startTs of an aggregator reply)
  function rebase(r, startTs) {
    return num(startTs) !== null && Number(startTs) !== r.start ? span(r.name, new Date(Number(startTs))) : r;
  }

  function interval(w, r, code) {
    code = code || prop(w, 'interval', '');
    return INTERVALS[code] || DEFAULT_INTERVAL[r.name];
  }

  // ---- formatting ----
  function pad(n) { return (n < 10 ? '0' : '') + n; }
  function fmtDate(ts) { var d = new Date(ts); return d.getDate() + ' ' + MONTHS[d.getMonth()] + ' ' + d.getFullYear(); }
  function fmtDateTime(ts) { var d = new Date(ts); return fmtDate(ts) + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes()); }

  function fmtTime(ts, iv, long) {
    var d = new Date(ts);
    if (long && !/^[YMDW]$/.test(iv)) { return d.getDate() + ' ' + MONTHS[d.getMonth()] + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes()); }
    if (iv === 'Y') { return String(d.getFullYear()); }
    if (iv === 'M') { return MONTHS[d.getMonth()] + ' ' + d.getFullYear(); }
    if (iv === 'D' || iv === 'W') { return d.getDate() + ' ' + MONTHS[d.getMonth()]; }
    return pad(d.getHours()) + ':' + pad(d.getMinutes());
  }

  function fmt(v, units) {
    if (v === null || v === undefined || !isFinite(v)) { return '-'; }
    var a = Math.abs(v), t = (Math.round(v * (a >= 100 ? 1 : 100)) / (a >= 100 ? 1 : 100)).toLocaleString('en-GB');
    return units ? t + ' ' + units : t;
  }

  function num(v) {
    var n = v === null || v === undefined || v === '' ? NaN : Number(v);
    return isFinite(n) ? n : null;
  }

  // BColor text ("#rrggbb", "#aarrggbb", css) to CSS, else a palette colour
  function colour(c, i) {
    var m = /^#([0-9a-f]{2})([0-9a-f]{6})$/i.exec(c || '');
    if (m) {
      var n = parseInt(m[2], 16);
      return 'rgba(' + (n >> 16) + ',' + (n >> 8 & 255) + ',' + (n & 255) + ',' + (parseInt(m[1], 16) / 255).toFixed(2) + ')';
    }
    return c && c !== 'null' ? c : PALETTE[(i || 0) % PALETTE.length];
  }

  // ---- station calls ----
  function errorOf(j) {
    if (!j || typeof j !== 'object') { return null; }
    if (typeof j.error === 'string') { return j.error; }
    if (j.error !== undefined && j.msg !== undefined) { return String(j.msg); }
    if (j.err === true) { return j.errString || 'Request failed'; }
    if (typeof j.err === 'string') { return j.err; }
    return null;
  }

  // absolute on the page's origin: fetch refuses a relative URL on a page opened as http://user:password@host/...
  function request(url, opts) {
    return fetch(location.origin + url, Object.assign({ credentials: 'same-origin' }, opts)).then(function (r) {
      return r.text().then(function (t) {
        var j = null;
        try { j = t ? JSON.parse(t) : null; } catch (e) { j = undefined; }
        var msg = errorOf(j);
        if (msg || !r.ok) {
          throw new Error(msg || (r.status + ' ' + (r.statusText || 'Request failed') + (t && j === undefined ? ': ' + t.slice(0, 300) : '')));
        }
        if (j === undefined) { throw new Error('Invalid response from ' + url); }
        return j;
      });
    });
  }

  function query(params) {
    return Object.keys(params).filter(function (k) { return params[k] !== undefined; }).map(function (k) {
      return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]);
    }).join('&');
  }

  function get(path, params) { return request('/ev/v2/' + path + (params ? '?' + query(params) : '')); }

  function post(path, body) {
    return request('/ev/v2/' + path, { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) });
  }

  function rpc(type, method, args) {
    return request('/rpc', { method: 'POST', headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ typeSpec: 'n4EnergyManager:' + type, methodName: method, args: args || [] }) });
  }

  // the not-licensed message, with the station's licence tier when it answers
  function notLicensed(el, w) {
    el.dataset.licence = 'none';
    return rpc('LicenseManager', 'getLicenceTier', []).then(function (tier) { return tier; }, function () { return ''; }).then(function (tier) {
      var name = String(w.view || '').replace(/^.*:/, '') || 'widget';
      throw new Error('N4 Energy Manager is not licensed on this station' + (tier ? ' (licence tier: ' + tier + ')' : '') +
        ', so the ' + name + ' cannot be shown.');
    });
  }

  // resolves when the station's licence feature is active, else fails with the not-licensed message
  function licensed(el, w, feature) {
    return rpc('LicenseManager', 'checkLicense', [feature]).then(function (f) { return f && f.active ? f : notLicensed(el, w); });
  }

  // SlotPath escaping ($xx), so an ord survives as one segment of /ev/v2/agg/<ord> or /ev/v2/menu/<ord>
  function escapeOrd(ord) {
    return String(ord).replace(/[^A-Za-z0-9_]/g, function (c) {
      var n = c.charCodeAt(0);
      return n < 256 ? '$' + pad16(n, 2) : '$u' + pad16(n, 4);
    });
  }
  function pad16(n, len) { var t = n.toString(16); while (t.length < len) { t = '0' + t; } return t; }

  function isRelative(ord) { return !/^(station:|local:|ip:|h:|history:|file:|slot:\/)/.test(ord); }

  // GET /ev/v2/agg/<ord>: one aggregator over a range
  function agg(w, ord, r, o) {
    o = o || {};
    return get('agg/' + escapeOrd(ord), { start: r.start, end: r.end - 1, interval: interval(w, r, o.interval), period: r.name,
      cost: !!(o.cost !== undefined ? o.cost : prop(w, 'cost', false)), aggregate: !!o.aggregate,
      activeOrd: isRelative(ord) && w.ord ? w.ord : undefined });
  }

  // each binding's aggregator data as {name, colour, units, range, value, points:[{ts, v}]}; v is null where an interval
  // has no readings (integrity i 0, or, in a series without integrity, after the last reading)
  function series(w, items, o) {
    return Promise.all(items.map(function (b, i) {
      var r = o.rangeOf ? o.rangeOf(b) : range(b, o.range);
      return agg(w, b.ord, r, o).then(function (j) {
        r = rebase(r, j.startTs);
        var data = j.data || [], last = data.length - 1;
        while (last >= 0 && data[last].i === undefined && !num(data[last].v)) { last--; }
        return { name: b.name || j.name || b.ord, colour: colour(b.colour && b.colour !== 'null' ? b.colour : j.color, i),
          units: unescapeHtml(j.units), category: b.category || '', range: r, value: num(j.value), interval: interval(w, r, o.interval),
          points: data.map(function (p, k) { return { ts: Number(p.ts), v: p.i === 0 || k > last ? null : num(p.v) }; }) };
      });
    }));
  }

  function hasPoints(list) {
    if (!list.some(function (x) { return x.points.some(function (p) { return p.v !== null; }); })) {
      throw new Error('No data for ' + list[0].range.label);
    }
    return list;
  }

  // period totals of every binding (aggregate=true)
  function totals(w, defRange) {
    var items = bound(config(w).bindings);
    return series(w, items, { range: prop(w, 'timeRange', defRange), aggregate: true }).then(function (list) {
      if (!list.some(function (x) { return x.value !== null; })) { throw new Error('No data for ' + list[0].range.label); }
      return list;
    });
  }

  // first binding's total placed on the widget's min..max scale
  function gauge(el, w, defRange) {
    return totals(w, defRange).then(function (list) {
      var g = list[0];
      if (g.value === null) { throw new Error('No data for ' + g.name + ' in ' + g.range.label); }
      sub(el, g.name + ' - ' + g.range.label);
      var min = Number(prop(w, 'min', 0)) || 0, max = Number(prop(w, 'max', 0));
      if (!(max > min)) { max = niceTicks(min, Math.max(g.value, min + 1) * 1.2, 4).pop(); }
      g.min = min;
      g.max = max;
      g.frac = Math.max(0, Math.min(1, (g.value - min) / (max - min)));
      return g;
    });
  }

  // widget drawing each binding's data over time: opts(w, cfg) gives the series options, draw(el, list, w, cfg) draws
  function timeChart(opts, draw) {
    return widget(function (el, w) {
      var cfg = config(w);
      return series(w, bound(cfg.bindings), opts(w, cfg)).then(hasPoints).then(function (list) {
        sub(el, list[0].range.label);
        return draw(el, list, w, cfg);
      });
    });
  }

  // ---- SVG charts ----
  var W = 600, H = 300, L = 58, R = 588, T = 12, B = 256;

  function niceTicks(lo, hi, n) {
    if (!(hi > lo)) { hi = lo + 1; }
    var raw = (hi - lo) / n, mag = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / mag;
    var step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * mag, out = [];
    for (var t = Math.floor(lo / step) * step; t < hi + step * 0.999; t += step) { out.push(Math.round(t / step) * step); }
    return out;
  }

  function svgRoot(parent, width, height) {
    return s('svg', { viewBox: '0 0 ' + (width || W) + ' ' + (height || H), width: '100%', 'class': 'ev-chart',
      preserveAspectRatio: 'xMidYMid meet' }, parent);
  }

  // chart frame with a value axis; returns the svg and the y scale
  function frame(parent, lo, hi, yLabel) {
    var svg = svgRoot(parent), ticks = niceTicks(lo, hi, 5);
    lo = ticks[0];
    hi = ticks[ticks.length - 1];
    var Y = function (v) { return B - (v - lo) / (hi - lo) * (B - T); };
    ticks.forEach(function (t) {
      s('line', { x1: L, x2: R, y1: Y(t), y2: Y(t), 'class': 'ev-grid' }, svg);
      s('text', { x: L - 6, y: Y(t) + 4, 'text-anchor': 'end' }, svg, fmt(t));
    });
    s('line', { x1: L, x2: L, y1: T, y2: B, stroke: '#999' }, svg);
    if (yLabel) { s('text', { x: 12, y: (T + B) / 2, transform: 'rotate(-90 12 ' + (T + B) / 2 + ')', 'text-anchor': 'middle' }, svg, yLabel); }
    return { svg: svg, Y: Y, lo: lo, hi: hi };
  }

  function xLabel(svg, x, text) { s('text', { x: x, y: B + 16, 'text-anchor': 'middle' }, svg, text); }

  function legend(parent, list) {
    var d = h('div', { 'class': 'ev-legend' }, parent);
    list.forEach(function (x) {
      var sp = h('span', null, d);
      h('i', { style: 'background:' + x.colour }, sp);
      sp.appendChild(document.createTextNode(x.name + (x.units ? ' (' + x.units + ')' : '')));
    });
    return d;
  }

  // vertical bars per interval: grouped, or stacked by binding category
  function bars(parent, list, stacked) {
    var ref = list.reduce(function (a, b) { return b.points.length > a.points.length ? b : a; });
    var n = ref.points.length, cols = [];
    list.forEach(function (x, i) {
      var key = stacked ? x.category : i, col = cols.filter(function (c) { return c.key === key; })[0];
      if (!col) { cols.push(col = { key: key, list: [] }); }
      col.list.push(x);
    });
    var lo = 0, hi = 0;
    for (var i = 0; i < n; i++) {
      cols.forEach(function (c) {
        var up = 0, down = 0;
        c.list.forEach(function (x) { var v = x.points[i] ? x.points[i].v || 0 : 0; if (v > 0) { up += v; } else { down += v; } });
        hi = Math.max(hi, up);
        lo = Math.min(lo, down);
      });
    }
    var f = frame(parent, lo, hi, list[0].units), bw = (R - L) / Math.max(n, 1), cw = bw * 0.8 / cols.length, every = Math.ceil(n / 12);
    for (i = 0; i < n; i++) {
      cols.forEach(function (c, k) {
        var up = 0, down = 0;
        c.list.forEach(function (x) {
          var v = x.points[i] ? x.points[i].v : null;
          if (v === null) { return; }
          var base = v >= 0 ? up : down, y0 = f.Y(base), y1 = f.Y(base + v);
          s('rect', { x: L + i * bw + bw * 0.1 + k * cw, y: Math.min(y0, y1), width: Math.max(cw - 1, 1), height: Math.abs(y0 - y1), fill: x.colour }, f.svg)
            .appendChild(s('title', null, null, x.name + ' ' + fmtTime(x.points[i].ts, x.interval) + ': ' + fmt(v, x.units)));
          if (stacked) { if (v >= 0) { up += v; } else { down += v; } }
        });
      });
      if (i % every === 0) { xLabel(f.svg, L + (i + 0.5) * bw, fmtTime(ref.points[i].ts, ref.interval)); }
    }
    legend(parent, list);
    return f;
  }

  // x/y plot: o.series [{colour, points:[{x,y,label}], line, dots, labels, dash, width}], o.rects [{x0,x1,y0,y1,fill,label}]
  // drawn behind (clipped to the plot), o.xRange, o.xTicks, o.xFmt, o.xLabel, o.yLabel, o.zero (false: y axis need not start at 0)
  function xy(parent, o) {
    var all = [];
    o.series.forEach(function (x) { x.points.forEach(function (p) { if (p.x !== null && p.y !== null) { all.push(p); } }); });
    if (!all.length) { throw new Error('No data to plot'); }
    var ext = function (k) { return all.reduce(function (a, p) { return [Math.min(a[0], p[k]), Math.max(a[1], p[k])]; }, [Infinity, -Infinity]); };
    var ys = ext('y'), xs = o.xRange || ext('x');
    var f = frame(parent, o.zero === false ? ys[0] : Math.min(ys[0], 0), ys[1], o.yLabel);
    var xt = o.xTicks || niceTicks(xs[0], xs[1], 6);
    if (!o.xTicks) { xs = [xt[0], xt[xt.length - 1]]; }
    var X = function (v) { return L + (v - xs[0]) / ((xs[1] - xs[0]) || 1) * (R - L); };
    xt.forEach(function (t) { xLabel(f.svg, X(t), o.xFmt ? o.xFmt(t) : fmt(t)); });
    s('line', { x1: L, x2: R, y1: B, y2: B, stroke: '#999' }, f.svg);
    if (o.xLabel) { s('text', { x: (L + R) / 2, y: B + 34, 'text-anchor': 'middle' }, f.svg, o.xLabel); }
    (o.rects || []).forEach(function (r) {
      var x0 = X(Math.max(r.x0, xs[0])), x1 = X(Math.min(r.x1, xs[1])), y0 = f.Y(Math.min(r.y1, f.hi)), y1 = f.Y(Math.max(r.y0, f.lo));
      if (x1 > x0 && y1 > y0) {
        var rect = s('rect', { x: x0, y: y0, width: x1 - x0, height: y1 - y0, fill: r.fill }, f.svg);
        if (r.label) {
          var right = r.x1 === Infinity, bottom = r.y0 === -Infinity;
          s('text', { x: right ? x1 - 4 : x0 + 4, y: bottom ? y1 - 6 : y0 + 14, 'text-anchor': right ? 'end' : 'start' }, f.svg, r.label);
          rect.appendChild(s('title', null, null, r.label));
        }
      }
    });
    var shown = function (p) { return p && p.y !== null && p.x !== null && p.x >= xs[0] && p.x <= xs[1]; };
    o.series.forEach(function (x) {
      if (x.line) {
        var d = '';
        x.points.forEach(function (p, i) {
          if (!shown(p)) { return; }
          d += (d && shown(x.points[i - 1]) ? 'L' : 'M') + X(p.x).toFixed(1) + ',' + f.Y(p.y).toFixed(1);
        });
        s('path', { d: d, fill: 'none', stroke: x.colour, 'stroke-width': x.width || 2, 'stroke-dasharray': x.dash || 'none' }, f.svg);
      }
      if (x.dots) {
        x.points.forEach(function (p) {
          if (!shown(p)) { return; }
          s('circle', { cx: X(p.x), cy: f.Y(p.y), r: 3.5, fill: x.colour }, f.svg).appendChild(s('title', null, null, p.label || fmt(p.x) + ', ' + fmt(p.y)));
          if (x.labels && p.label) { s('text', { x: X(p.x) + 6, y: f.Y(p.y) - 6 }, f.svg, p.label); }
        });
      }
    });
    f.X = X;
    return f;
  }

  // time axis for points placed at their offset from the range start
  function timeAxis(stamps, start, end, iv) {
    var k = Math.max(1, Math.ceil(stamps.length / 6));
    return { xRange: [0, end - start], xTicks: stamps.filter(function (t, i) { return i % k === 0; }).map(function (t) { return t - start; }),
      xFmt: function (t) { return fmtTime(start + t, iv, end - start > 864e5 * 1.5); } };
  }

  function offsets(x, key) {
    return x.points.map(function (p) { return { x: p.ts - x.range.start, y: p[key || 'v'] }; });
  }

  // value, units and caption in the middle of a gauge
  function gaugeText(svg, g, cx, cy) {
    s('text', { x: cx, y: cy, 'text-anchor': 'middle', style: 'font-size:30px;font-weight:bold' }, svg, fmt(g.value));
    s('text', { x: cx, y: cy + 22, 'text-anchor': 'middle', style: 'font-size:14px' }, svg, g.units);
    s('text', { x: cx, y: cy + 42, 'text-anchor': 'middle' }, svg, fmt(g.min) + ' \u2013 ' + fmt(g.max));
  }

  // SVG arc path; angles in degrees clockwise from 12 o'clock
  function arc(cx, cy, r, a0, a1) {
    var p = function (a) { return [cx + r * Math.sin(a * Math.PI / 180), cy - r * Math.cos(a * Math.PI / 180)].map(function (v) { return v.toFixed(2); }); };
    return 'M' + p(a0) + 'A' + r + ',' + r + ' 0 ' + (a1 - a0 > 180 ? 1 : 0) + ' 1 ' + p(a1);
  }

  // ---- HTML pieces ----
  function table(parent, heads, rows) {
    var t = h('table', { 'class': 'ev-table' }, parent), tr = h('tr', null, h('thead', null, t)), body = h('tbody', null, t);
    heads.forEach(function (x) { h('th', null, tr, x); });
    rows.forEach(function (r) { var row = h('tr', null, body); r.forEach(function (c) { h('td', null, row, c); }); });
    return t;
  }

  // horizontal bars: rows [{name, value, colour, units}] on a 0..max scale
  function hbars(parent, rows, max) {
    max = max || Math.max.apply(null, rows.map(function (r) { return Math.abs(r.value || 0); }).concat([1e-9]));
    rows.forEach(function (r) {
      var d = h('div', { 'class': 'ev-hbar', title: r.name }, parent);
      h('span', null, d, r.name);
      h('div', { style: 'width:' + Math.min(100, Math.abs(r.value || 0) / max * 100).toFixed(1) + '%;background:' + r.colour }, h('div', null, d));
      h('b', null, d, fmt(r.value, r.units));
    });
  }

  // ---- menus (BMenuConfig.getMenuData) ----
  function menu(w) {
    var ord = prop(w, 'menuConfig', prop(w, 'menuConfigOrd', w.ord));
    return rpc('MenuConfig', 'getMenuData', [ord]).then(function (m) {
      var items = (m && m.items) || [];
      if (!items.length) { throw new Error('The menu has no items'); }
      return items;
    });
  }

  function iconUrl(icon) { return String(icon).replace(/^module:\/\//, '/module/'); }

  // nested <ul> of menu items; folder(li, label) is called for items with a sub menu
  function menuList(items, mode, folder) {
    var ul = h('ul');
    items.forEach(function (it) {
      var li = h('li', null, ul), sub = it.subMenu && it.subMenu.length;
      if (it.name === 'separator') { li.className = 'ev-sep'; return; }
      var a = h(sub ? 'span' : 'a', { 'class': 'ev-item', title: it.name || '' }, li);
      if (!sub && it.ord) { a.setAttribute('href', '/ord?' + encodeURI(it.ord).replace(/%7C/g, '|')); }
      if (it.icon && mode !== 'text') { h('img', { src: iconUrl(it.icon), alt: '' }, a); }
      if (mode !== 'icon' || !it.icon) { a.appendChild(document.createTextNode(it.name || it.ord || '')); }
      if (sub) {
        li.className = 'ev-fold';
        li.appendChild(menuList(it.subMenu, mode, folder));
        if (folder) { folder(li, a); }
      }
    });
    return ul;
  }

  function menuWidget(cls, folder) {
    return widget(function (el, w) {
      return menu(w).then(function (items) {
        var nav = h('nav', { 'class': 'ev-menu ' + cls }, el);
        nav.appendChild(menuList(items, prop(w, 'displayMode', 'iconAndText'), folder));
      });
    });
  }

  return {
    MODULES: MODULES, widget: widget, timeChart: timeChart, sub: sub, timeAxis: timeAxis, offsets: offsets, gaugeText: gaugeText, prop: prop, config: config, bound: bound, range: range, rebase: rebase, interval: interval,
    h: h, s: s, message: message, fmt: fmt, fmtTime: fmtTime, fmtDate: fmtDate, fmtDateTime: fmtDateTime, num: num, colour: colour,
    get: get, post: post, rpc: rpc, notLicensed: notLicensed, escapeOrd: escapeOrd, errorOf: errorOf, agg: agg, series: series, hasPoints: hasPoints,
    totals: totals, gauge: gauge, niceTicks: niceTicks, svgRoot: svgRoot, frame: frame, legend: legend, bars: bars, xy: xy,
    arc: arc, table: table, hbars: hbars, menu: menu, menuList: menuList, menuWidget: menuWidget, unescapeHtml: unescapeHtml
  };
});
