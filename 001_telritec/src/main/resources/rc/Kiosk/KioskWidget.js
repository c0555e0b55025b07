// N4 Energy Manager kiosk widget: large display tiles with each binding's period total, for wall screens.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    return ev.totals(w, 'Day').then(function (list) {
      var tiles = ev.h('div', { 'class': 'ev-tiles' }, el);
      list.forEach(function (x) {
        var tile = ev.h('div', { 'class': 'ev-tile', style: 'background:' + x.colour }, tiles);
        ev.h('div', null, tile, x.name);
        ev.h('big', null, tile, ev.fmt(x.value));
        ev.h('div', null, tile, (x.units ? x.units + ' - ' : '') + x.range.label);
      });
    });
  });
});
