// N4 Energy Manager bar chart widget: each binding's aggregator data per interval as grouped SVG bars.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.timeChart(function (w) {
    return { range: ev.prop(w, 'timeRange', 'Week') };
  }, function (el, list) {
    ev.bars(el, list, false);
  });
});
