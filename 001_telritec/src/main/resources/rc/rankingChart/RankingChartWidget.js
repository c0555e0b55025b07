// N4 Energy Manager ranking chart widget: the bindings' period totals as horizontal bars, largest first (sortOrder ascending reverses it).
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    return ev.totals(w, 'Month').then(function (list) {
      var asc = ev.prop(w, 'sortOrder', 'descending') === 'ascending';
      list.sort(function (a, b) { return asc ? (a.value || 0) - (b.value || 0) : (b.value || 0) - (a.value || 0); });
      ev.sub(el, list[0].range.label);
      ev.hbars(el, list.map(function (x, i) {
        return { name: (i + 1) + '. ' + x.name, value: x.value, colour: x.colour, units: x.units };
      }));
    });
  });
});
