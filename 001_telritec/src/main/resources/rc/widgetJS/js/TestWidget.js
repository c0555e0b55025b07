// N4 Energy Manager test widget: shows the target ord, its properties and its data bindings, to check a widget page end to end.
define(['../../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    ev.h('div', { 'class': 'ev-title' }, el, (w.view || 'Widget') + ' on ' + (w.ord || '-'));
    ev.table(el, ['Property', 'Value'], Object.keys(w.props).map(function (k) {
      var v = w.props[k];
      return [k, v !== null && typeof v === 'object' ? JSON.stringify(v) : String(v)];
    }));
    var bindings = ev.config(w).bindings;
    if (bindings.length) {
      ev.table(el, ['Binding', 'Ord', 'Period', 'Time'], bindings.map(function (b) {
        return [b.name || '', b.ord || b.neql || '', b.period || '', b.time || ''];
      }));
    }
  });
});
