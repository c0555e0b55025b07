// N4 Energy Manager menu builder widget: edits a .menu file's items (add, remove, rename, set ord and icon) and saves it through /ev/v2/menu.
define(['../js/ev'], function (ev) {
  'use strict';

  // the file ord of the .menu file: the view's target, else the menuFileOrd property (BMenuConfig)
  function fileOrd(w) {
    var o = /\.menu$/.test(w.ord) ? w.ord : String(ev.prop(w, 'menuFileOrd', '')), i = o.lastIndexOf('file:');
    if (i < 0 || !/\.menu$/.test(o)) { throw new Error('No .menu file to edit'); }
    return o.slice(i);
  }

  function button(parent, text, fn) {
    var b = ev.h('button', { type: 'button' }, parent, text);
    b.onclick = fn;
    return b;
  }

  function field(parent, it, key) {
    var input = ev.h('input', { placeholder: key, title: key, name: key }, parent);
    input.value = it[key] || '';
    input.oninput = function () { it[key] = input.value; };
  }

  function editor(items, parent, redraw) {
    var ul = ev.h('ul', null, parent);
    items.forEach(function (it, i) {
      var li = ev.h('li', null, ul);
      field(li, it, 'name');
      if (it.name !== 'separator') {
        field(li, it, 'ord');
        field(li, it, 'icon');
        button(li, '+ sub item', function () { (it.subMenu = it.subMenu || []).push({ name: 'New item', ord: '', subMenu: [] }); redraw(); });
      }
      button(li, 'Remove', function () { items.splice(i, 1); redraw(); });
      if (it.subMenu && it.subMenu.length) { editor(it.subMenu, li, redraw); }
    });
  }

  return ev.widget(function (el, w) {
    var file = fileOrd(w);
    return ev.get('menu/' + ev.escapeOrd(file)).then(function (menu) {
      menu = menu || {};
      menu.items = menu.items || [];
      var form = ev.h('div', { 'class': 'ev-form' }, el);
      ev.h('div', { 'class': 'ev-title' }, form, file);
      var tree = ev.h('div', null, form), bar = ev.h('div', null, form);
      var redraw = function () { tree.textContent = ''; editor(menu.items, tree, redraw); };
      button(bar, 'Add item', function () { menu.items.push({ name: 'New item', ord: '', subMenu: [] }); redraw(); });
      button(bar, 'Add separator', function () { menu.items.push({ name: 'separator' }); redraw(); });
      var status = ev.h('span', { 'class': 'ev-sub ev-status' }, null);
      button(bar, 'Save', function () {
        status.textContent = 'Saving...';
        return ev.post('menu', { data: JSON.stringify(menu, null, 2), file: file }).then(function () {
          status.textContent = 'Saved';
        }, function (e) { status.textContent = 'Not saved: ' + e.message; });
      });
      bar.appendChild(status);
      redraw();
    });
  });
});
