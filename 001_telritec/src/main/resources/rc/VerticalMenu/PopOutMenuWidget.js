// N4 Energy Manager pop-out menu widget: the BMenuConfig menu as a narrow list whose sub menus pop out to the side on hover.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.menuWidget('ev-popout', function (li, label) {
    label.appendChild(document.createTextNode(' \u203A'));
  });
});
