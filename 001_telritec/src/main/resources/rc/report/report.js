// N4 Energy Manager report widget: lays out a report's chart widgets in a printable grid, each drawn by its own widget module.
define(['require', '../js/ev'], function (require, ev) {
  'use strict';

  function typeOf(p) { return String(p.widgetType || p.type || p.view || '').replace(/^.*:/, ''); }

  // the report's widgets: the "widgets" list of its data JSON, then child components naming a widget type
  function parts(w) {
    var list = (ev.config(w).widgets || []).map(function (p, i) { return { key: 'Widget ' + (i + 1), props: p }; });
    Object.keys(w.props).forEach(function (k) {
      var p = w.props[k];
      if (p && typeof p === 'object' && ev.MODULES[typeOf(p)]) { list.push({ key: k, props: p }); }
    });
    return list.filter(function (x) { return ev.MODULES[typeOf(x.props)]; });
  }

  function draw(box, w, part) {
    var type = typeOf(part.props);
    return new Promise(function (done) {
      require(['nmodule/n4EnergyManager/rc/' + ev.MODULES[type]], function (Widget) {
        var nw = { ord: part.props.ord || w.ord, view: 'n4EnergyManager:' + type, props: part.props };
        Promise.resolve(new Widget().initialize(box, nw)).then(done, done);
      }, function (err) {
        ev.message(box, err.message);
        box.dataset.state = 'error';
        done();
      });
    });
  }

  function layout(el, w) {
    var list = parts(w);
    if (!list.length) { throw new Error('This report has no widgets'); }
    var grid = ev.h('div', { 'class': 'ev-report' }, el);
    return Promise.all(list.map(function (part) {
      var cell = ev.h('div', { 'class': 'ev-cell' }, grid);
      if (!part.props.title) { ev.h('div', { 'class': 'ev-title' }, cell, part.key); }
      return draw(ev.h('div', null, cell), w, part);
    }));
  }

  var Report = ev.widget(layout);
  Report.layout = layout;
  return Report;
});
