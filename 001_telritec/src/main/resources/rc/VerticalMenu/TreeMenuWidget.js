// N4 Energy Manager tree menu widget: the BMenuConfig menu as an indented tree whose folders expand and collapse independently.
define(['../js/ev'], function (ev) {
  'use strict';

  return ev.menuWidget('ev-tree', function (li, label) {
    var mark = ev.h('span', { 'class': 'ev-mark' }, null, '\u25B8 ');
    label.insertBefore(mark, label.firstChild);
    label.addEventListener('click', function () {
      mark.textContent = li.classList.toggle('ev-open') ? '\u25BE ' : '\u25B8 ';
    });
  });
});
