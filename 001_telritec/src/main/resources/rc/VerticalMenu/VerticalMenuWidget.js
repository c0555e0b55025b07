// N4 Energy Manager vertical menu widget: the BMenuConfig menu as a vertical list whose folders open one at a time.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.menuWidget('ev-vertical', function (li, label) {
    label.addEventListener('click', function () {
      var open = !li.classList.contains('ev-open');
      Array.prototype.forEach.call(li.parentNode.children, function (c) { c.classList.remove('ev-open'); });
      li.classList.toggle('ev-open', open);
    });
  });
});
