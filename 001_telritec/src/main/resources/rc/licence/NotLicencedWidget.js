// N4 Energy Manager not-licensed widget: shown in place of a widget when the station's N4 Energy Manager licence is not active.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) { return ev.notLicensed(el, w); });
});
