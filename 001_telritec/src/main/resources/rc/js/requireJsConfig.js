// N4 Energy Manager RequireJS configuration: gives the product's shared widget module the short id 'n4em/ev'.
(function () {
  'use strict';
  if (typeof require === 'function' && typeof require.config === 'function') {
    require.config({ map: { '*': { 'n4em/ev': 'nmodule/n4EnergyManager/rc/js/ev' } } });
  }
}());
