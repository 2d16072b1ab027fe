package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.io.File;

/**
 * Lists sign containers as expandable groups, with selection for export and toggles for map
 * visibility. It registers with ActionQueue in onCreate and closes itself in execute.
 */
public class ActivitySigns extends BaseActivity implements ActionQueue.Action {
    // Код запроса открытия списка знаков
    private final int requestCode = 1001;
    // Список записей о дорожных знаках
    private ExpandableListView listView;
    // Рамка ожидания загрузки данных
    private FrameLayout waitFrame;
    // Адаптер для данных
    private ContainerExpandableAdapter adapter;
    // Позиция последней строки
    private int groupPosition = -1, childPosition = -1;
    // Кнопки в строке меню
    private MenuItem exportItem, selectAllItem, selectNoneItem, selectInvertItem,
            showAllItem, showNoneItem, showInvertItem;

    /***************************************************************************
     * Вспомогательные методы
     **************************************************************************/

    /**
     * Открытие списка знаков для выбранной записи
     * @param groupPosition Позиция группы, выбранной для редактирования
     * @param childPosition Позиция записи, выбранной для редактирования
     */
    private void openSign(int groupPosition, int childPosition) {
        // Запоминаем последние позиции
        this.groupPosition = groupPosition;
        // Positions are stored before the adapter check, so showAdapter can return to this row
        // after the list is reloaded.
        this.childPosition = childPosition;
        // Проверяем состояние
        if (adapter == null)
            return;
        // Получаем заголовок данных для заданной группы
        SignContainer container = (SignContainer)adapter.getGroup(groupPosition);
        // Получаем данные для заданной записи
        SignProperties p = (SignProperties)adapter.getChild(groupPosition, childPosition);
        // Создаём новое намерение
        Intent intent = new Intent(this, ActivitySignsList.class);
        // Заполняем аргументы
        intent.putExtra("args_type", container.getType().getId());
        // The child form gets the container type code and the record id. When it ends with
        // RESULT_OK, onActivityResult reloads the whole list.
        intent.putExtra("args_id", p.getId());
        // Запускаем его
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Отображение переданной коллекции
     * @param adapter Созданный адаптер
     */
    private void showAdapter(ContainerExpandableAdapter adapter) {
        // Привязываем адаптер
        this.adapter = adapter;
        // Установка слушателя изменений в отображении и выборе
        this.adapter.setListener(new ContainerExpandableAdapter.ToggleListener() {
            @Override
            public void onVisibilityChanged() {
                // Обновляем меню
                updateMenuItems();
            }

            @Override
            public void onSelectionChanged() {
                // Обновляем меню
                updateMenuItems();
            }
        });
        // Привязка адаптера
        listView.setAdapter(adapter);
        // Разворачиваем все группы
        for (int i = 0; i < this.adapter.getGroupCount(); i++)
            listView.expandGroup(i);
        // Возврат на нужную строку
        if ((groupPosition >= 0) || (childPosition >= 0))
            listView.setSelectedChild(groupPosition, childPosition, true);
        // Убираем рамку ожидания загрузки данных
        waitFrame.setVisibility(View.GONE);
        // The list appears only after the adapter is bound and its groups are expanded.
        listView.setVisibility(View.VISIBLE);
        // Отображаем видимость пунктов меню
        updateMenuItems();
    }

    /**
     * Отображение или скрытие кнопки меню
     * @param item Отображаемая кнопка меню
     * @param visible Состояние видимости
     */
    private void setItemVisible(MenuItem item, boolean visible) {
        // Проверяем состояние
        if (item == null)
            return;
        // Меняем видимость
        item.setVisible(visible);
    }

    /**
     * Выдача сообщения о результате выгрузки данных
     * @param success true - экспорт выполнен успешно, false - экспорт с ошибками
     * @param path Путь к выгруженным данным
     */
    private void showExportResult(boolean success, final String path) {
        // Проверяем результат
        if (success) {
            // Создаём собственный заголовок
            View title = DialogTitles.createTitleView(super.getLayoutInflater(),
                    R.drawable.ic_launcher, getString(R.string.app_name));
            // Выдаём запрос на отправку файла
            new AlertDialog.Builder(ActivitySigns.this)
                    .setMessage("\n" + super.getString(R.string.label_export_signs_success, path) + "\n")
                    // Да
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        // Yes shares the exported file; shareFile does nothing if the file no
                        // longer exists.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Отправляем файл адресату
                            shareFile(path);
                        }
                    })
                            // Нет
                    .setNegativeButton(R.string.label_no, null)
                            // Заголовок
                    .setCustomTitle(title)
                            // Отображение формы
                    .show();
        } else {
            // Показываем сообщение об ошибке
            showMessage(super.getString(R.string.label_export_signs_failed, path));
        }
    }

    /**
     * Отправка файла через выбранное приложение
     * @param path Путь к файлу
     */
    private void shareFile(String path) {
        // Получаем файл
        File f = new File(path);
        // Проверяем его наличие
        if (!f.exists())
            return;
        // Создаём новое намерение
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Устанавливаем тип данных
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
        // Тема письма
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + f.getName());
        // Текст письма
        intent.putExtra(Intent.EXTRA_TEXT, "DATABOOK " + f.getName());
        // Вложение
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(this, f));
        // Вызываем окно выбора цели
        startActivity(Intent.createChooser(intent, super.getString(R.string.label_share_choose)));
    }

    /**
     * Перечитывание данных таблицы
     */
    private void reloadSigns() {
        // Отображаем рамку ожидания
        waitFrame.setVisibility(View.VISIBLE);
        // The list stays hidden until showAdapter swaps in the new adapter. Until then the old
        // adapter, if any, still drives the menu state.
        listView.setVisibility(View.GONE);
        // Выполняем загрузку
        new LoadSignsTask(this).execute();
    }

    /**
     * Обновление видимости элементов меню приложения
     */
    private void updateMenuItems() {
        // Проверяем состояние
        if (adapter == null) {
            // While no data is loaded, every action is hidden. The items are null until
            // onCreateOptionsMenu runs, and setItemVisible skips null items.
            setItemVisible(exportItem, false);
            setItemVisible(showAllItem, false);
            setItemVisible(showNoneItem, false);
            setItemVisible(showInvertItem, false);
            setItemVisible(selectAllItem, false);
            setItemVisible(selectNoneItem, false);
            setItemVisible(selectInvertItem, false);
            return;
        }
        // Управляем видимостью кнопок меню
        boolean allSelected = adapter.areAllSelected();
        // Export and deselect need at least one selected sign, select-all needs at least one
        // unselected sign, and invert is shown only when the selection is mixed. With 3 of 5
        // selected, export and all three select items show; with 5 of 5, only export and deselect
        // show.
        boolean noneSelected = adapter.noneSelected();
        setItemVisible(exportItem, !noneSelected);
        setItemVisible(selectAllItem, !allSelected);
        setItemVisible(selectNoneItem, !noneSelected);
        setItemVisible(selectInvertItem, !allSelected && !noneSelected);
        // Visibility follows the same pattern: show-all needs a hidden sign, hide-all needs a
        // shown one, and invert needs both.
        boolean allVisible = adapter.areAllVisible();
        boolean noneVisible = adapter.noneVisible();
        setItemVisible(showAllItem, !allVisible);
        setItemVisible(showNoneItem, !noneVisible);
        setItemVisible(showInvertItem, !allVisible && !noneVisible);
    }

    /**
     * Выбор всех знаков
     * @return Выполнение операции без ошибок
     */
    private boolean selectAll() {
        // Выбор всех знаков
        if (adapter != null)
            adapter.selectAll();
        // Обновляем меню
        updateMenuItems();
        return true;
    }

    /**
     * Отмена выбора всех знаков
     * @return Выполнение операции без ошибок
     */
    private boolean selectNone() {
        // Отмена выбора всех знаков
        if (adapter != null)
            adapter.deselectAll();
        // Обновляем меню
        updateMenuItems();
        return true;
    }

    /**
     * Инвертировать выбор знаков
     * @return Выполнение операции без ошибок
     */
    private boolean selectInvert() {
        // Инвертировать выбор всех знаков
        if (adapter != null)
            adapter.invertSelection();
        // Обновляем меню
        updateMenuItems();
        return true;
    }

    /**
     * Показывать все знаки
     * @return Выполнение операции без ошибок
     */
    private boolean showAll() {
        // Показывать все знаки
        if (adapter != null)
            adapter.showAll();
        return true;
    }

    /**
     * Скрыть все знаки
     * @return Выполнение операции без ошибок
     */
    private boolean showNone() {
        // Скрыть все знаки
        if (adapter != null)
            adapter.hideAll();
        return true;
    }

    /**
     * Инвертировать видимость знаков на экране
     * @return Выполнение операции без ошибок
     */
    private boolean showInvert() {
        // Инвертировать видимость знаков на экране
        if (adapter != null)
            adapter.invertVisibility();
        return true;
    }

    /**
     * Экспорт информации о знаках
     * @return Выполнение операции без ошибок
     */
    private boolean exportSigns() {
        // Отображаем форму вызова экспорта
        SignExportDialog dialog = new SignExportDialog();
        // The adapter is handed to the dialog. The menu offers export only while an adapter exists
        // and at least one sign is selected.
        dialog.setCallbacks(adapter, new SignExportDialog.ExportListener() {
            @Override
            public void onExportFinished(boolean success, String path) {
                // Формируем сообщение о результате
                showExportResult(success, path);
            }

            // Cancelling needs no action; the list and menu stay as they were.
            @Override
            public void onCancel() {
            }
        });
        dialog.show(super.getSupportFragmentManager(), "EXPORTSIGNS");
        return true;
    }

    /***************************************************************************
     * Загрузка данных на форму
     **************************************************************************/

    /**
     * Загрузка списка знаков из базы данных
     */
    private class LoadSignsTask extends AsyncTask<Void, Void, ContainerExpandableAdapter> {
        // Форма с созданным списком
        private ActivitySigns owner;

        /**
         * Конструктор класса
         * @param owner Форма - владелец списка
         */
        private LoadSignsTask(ActivitySigns owner) {
            // The adapter is built in doInBackground, off the UI thread. Only onPostExecute
            // touches the owner's views.
            this.owner = owner;
        }

        /**
         * Загрузка данных в фоновом режиме
         * @param params Исходные параметры фоновой операции
         * @return Загруженные данные
         */
        @Override
        protected ContainerExpandableAdapter doInBackground(Void... params) {
            // Загружаем данные
            return new ContainerExpandableAdapter(owner);
        }

        /**
         * Завершение операции в потоке исполнения формы
         * @param result Полученные данные
         */
        @Override
        protected void onPostExecute(ContainerExpandableAdapter result) {
            // Устанавливаем адаптер
            owner.showAdapter(result);
        }
    }

    /***************************************************************************
     * Переопределяемые переменные и методы базового класса
     **************************************************************************/

    /**
     * Обрабатываем событие нажатия кнопки возврата назад
     * @return Признак заблокированности работы кнопки
     */
    @Override
    protected boolean interceptBackPressed() {
        // Возврат с признаком изменения
        finishWithResultCode(RESULT_OK);
        // Back always returns RESULT_OK, so the caller refreshes whatever happened here.
        return true;
    }

    /*
     * Форма не является постоянной
     */
    @Override
    public boolean isPersistent() {
        // This form reports itself to ActionQueue as not persistent.
        return false;
    }

    /*
     * Закрытие формы
     */
    @Override
    public void execute() {
        // Выходим из формы
        finishActivity();
    }

    /**
     * Получение результатов работы дочерней активности
     * @param requestCode Код запроса
     * @param resultCode Код результата
     * @param data Переданные данные
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Проверяем код запроса
        if ((requestCode == this.requestCode) && (resultCode == RESULT_OK)) {
            // Обновляем данные списка
            reloadSigns();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Создание формы
     * @param savedInstanceState Данные для восстановления формы
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Создание базовой формы
        super.onCreate(savedInstanceState);
        // Подключаем разметку
        super.setContentView(R.layout.activity_pois);
        // Устанавливаем текущий режим при создании формы
        super.setTitle(R.string.app_name);
        super.setSubtitleRes(R.string.action_signs);
        // Home is handled in onOptionsItemSelected, which finishes with RESULT_OK like the back
        // key.
        super.setHomeButtonEnabled(true);
        // Список дорожных знаков
        listView = (ExpandableListView)super.findViewById(R.id.list);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Открываем выбранную запись
                openSign(groupPosition, childPosition);
                // Returning true consumes the click, so the list does not handle it further.
                return true;
            }
        });
        // The wait frame must be found before reloadSigns, which switches it on.
        waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);
        // Загружаем данные
        reloadSigns();
        // Регистрируем данную форму
        ActionQueue.push(this);
    }

    /**
     * Создание меню
     * @param menu Создаваемое меню
     * @return Возвращаем истинное значение
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Создаём меню
        super.getMenuInflater().inflate(R.menu.signs, menu);
        // Получаем ссылки на пункты меню
        exportItem = menu.findItem(R.id.action_data_export);
        // These references stay null until the menu is created, which can happen before or after
        // loading ends. updateMenuItems copes with either order.
        showAllItem = menu.findItem(R.id.action_show_all);
        showNoneItem = menu.findItem(R.id.action_show_none);
        showInvertItem = menu.findItem(R.id.action_show_invert);
        selectAllItem = menu.findItem(R.id.action_select_all);
        selectNoneItem = menu.findItem(R.id.action_select_none);
        selectInvertItem = menu.findItem(R.id.action_select_invert);
        return true;
    }

    /**
     * Обработка событий меню
     * @param item Выбранный пункт
     * @return true - обработка завершена, false - продолжить обработку события
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Получаем код выбранной команды
        int id = item.getItemId();
        // Обрабатываем
        if (id == android.R.id.home) {
            // Возврат на шаг выше
            return finishWithResultCode(RESULT_OK);
        }
        if (id == R.id.action_data_export) {
            // Экспорт данных
            return exportSigns();
        }
        if (id == R.id.action_select_all) {
            // Выбрать все дорожные знаки
            return selectAll();
        }
        if (id == R.id.action_select_none) {
            // Отменить выбор всех знаков
            return selectNone();
        }
        if (id == R.id.action_select_invert) {
            // Инвертировать выбор дорожных знаков
            return selectInvert();
        }
        if (id == R.id.action_show_all) {
            // Отобразить все дорожные знаки
            return showAll();
        }
        if (id == R.id.action_show_none) {
            // Скрыть все знаки
            return showNone();
        }
        if (id == R.id.action_show_invert) {
            // Инвертировать видимость знаков на экране
            return showInvert();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Подготовка меню
     * @param menu Текущее меню
     * @return Признак успешности подготовки меню
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Определяем, какие кнопки в меню нужно отключить
        updateMenuItems();
        // Visibility is recomputed from the adapter every time the menu is prepared.
        return super.onPrepareOptionsMenu(menu);
    }
}
