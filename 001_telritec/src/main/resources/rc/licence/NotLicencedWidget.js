// N4 Energy Manager not-licensed widget: shown in place of a widget when the station's N4 Energy Manager licence is not active.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.widget(function (el, w) {
    el.dataset.licence = 'none';
    return ev.rpc('LicenseManager', 'getLicenceTier', []).then(function (tier) { return tier; }, function () { return ''; }).then(function (tier) {
      var name = String(w.view || '').replace(/^.*:/, '') || 'widget';
      throw new Error('N4 Energy Manager is not licensed on this station' + (tier ? ' (licence tier: ' + tier + ')' : '') +
        ', so the ' + name + ' cannot be shown.');
    });
  });
});
