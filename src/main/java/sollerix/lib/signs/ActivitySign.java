package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.SignControl;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.signs.work.DistanceTracker;
import sollerix.lib.signs.work.OptionListAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Редактирование знака
 */
public class ActivitySign extends ActivityWorkPhoto implements SignControl.SignClickListener {
    // Ориентация экрана
    private static int orientation = 1000000;
    // Панель рисования дорожного знака
    private SignControl signControl;
    // Текстовые поля
    private AutoCompleteView nameView, nameEnView;
    private TextView commentView, heightView;
    // Позиция отмечаемой информации
    private Spinner whereSpinner;
    // Выбор источника точки
    private Spinner locationSpinner;
    // Варианты источников точек
    private OptionListAdapter.OptionList locationOptions;
    // Знак
    private Sign sign;
    // Меню программы
    private Menu menu;
    // true - запущено во время записи маршрута, false - для существующего маршрута
    private boolean tracking;
    // true - новый знак
    private boolean newSign;
    // Наличие переданных точек
    private boolean hasGpsPoint = true, hasCrossPoint = true;
    // Точки трека
    private TrackPoint gpsPoint, crossPoint;
    // Модификация данных управления
    private boolean changed;
    // Окончание инициализации формы
    private boolean initialized;

    /**
     * Создание управляемого текста со списком прошлых вводов для подстановки
     * @param id Идентификатор управления
     * @param type Вид подстановки (родной/английский язык)
     * @param listener Обработчик событий
     * @return Созданное управление
     */
    private AutoCompleteView createAutoComplete(int id, SearchData.SearchType type, final AutoCompleteWatcher.AutoCompleteListener listener) {
        // Создаём текстовое поле
        AutoCompleteView result = (AutoCompleteView)findViewById(id);
        // Устанавливаем наблюдателя
        result.addTextChangedListener(new AutoCompleteWatcher(type, this, result, listener));
        // Возвращаем полученный результат
        return result;
    }

    /**
     * Удаление из базы зарисованного знака
     * @param id Идентификатор удаляемого знака
     */
    private void deleteSign(long id) {
        // Выбираем текущую базу данных
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        // Удаляем запись о точечном знаке и его развёрнутых вариантах
        db.execSql("delete from signs where _id = " + id + " or parent = " + id);
        // Удаляем массив данных знака
        db.execSql("delete from sign_items where sign_id = " + id);
        // Выходим из базы данных
        db.close();
        // Обновляем отображение точечных знаков на карте
        ActivityMap.notifySignsChanged();
        // Выходим из данной формы
        finishWithResultCode(RESULT_OK);
    }

    /**
     * Сохранение знака во временный массив для постановки
     * @param sign Знак, заданный по умолчанию
     */
    private void saveSign(Sign sign) {
        // Добавляем модификацию к знаку
        this.sign.addChild(sign);
        // Отмечаем проекцию окрашенной
        signControl.markSectorFilled(sign);
        // Убираем клавиатуру
        hideKeyboard();
        // Помечаем сделанное изменение
        changed = true;
    }

    /**
     * Нажатие на проекцию текущего знака с модификацией
     * @param sign Заданная модификация точечного знака
     * @param project Направление проекции
     */
    private void onDirectionChanged(Sign sign, Sign.Direction project) {
        // Перерисовываем проекции
        signControl.updateFilledSectors(this.sign);
        // Убираем клавиатуру
        hideKeyboard();
        // Помечаем сделанное изменение
        changed = true;
    }

    /**
     * Выбор - где отмечено имя
     * @param value Выбор значения атрибута
     */
    private void onWhereSelected(int value) {
        // Проверяем состояние
        if (sign == null)
            return;
        // Меняем атрибут знака
        sign.setWhereTo(value);
    }

    /**
     * Сохранение знака на карте с применением проецированных координат знака
     * @param name Введённое название знака
     */
    private void saveWithProjection(String name) {
        // Применяем проецированные точки
        sign.applyProjection();
        // Сохраняем данные на карте
        saveWithRealPoint(name);
    }

    /**
     * Сохранение знака с применением данных о знаке
     * @param name Введённое название знака
     */
    private void saveWithRealPoint(String name) {
        // Устанавливаем введённые данные
        sign.setNameNat(name);
        sign.setNameEn(nameEnView.getText().toString());
        sign.setComment(commentView.getText().toString());
        // onCreate fills the height field with Integer.toString of the stored height, so an
        // untouched field parses back to the same value. An empty or non-integer field keeps it.
        try {
            sign.setHeight(Integer.parseInt(heightView.getText().toString()));
        } catch (NumberFormatException e) {
        }
        // Записываем точечный знак в базу данных
        if (sign.save() != 0) {
            // Запоминаем в списке введенного названия
            SearchData.remember(sign.getNameNat(), sign.getNameEn());
            // Обновляем динамические слои
            ActivityMap.notifySignsChanged();
            // Обнуляем счётчик пройденного расстояния
            DistanceTracker.resetDistance();
            // Выходим с признаком изменения
            finishWithResultCode(RESULT_OK);
        }
    }

    /**
     * Отметка изменения названия знака после инициализации формы
     */
    private void findExistingPhoto() {
        // Проверяем состояние
        if (!initialized)
            return;
        // Помечаем знак как изменённый
        changed = true;
    }

    /**
     * Выбор источника точки
     * @param position Позиция в списке источников
     */
    private void onLocationSelected(int position) {
        // Получаем код выбранного объекта
        int value = locationOptions.get(position).getId();
        // Точка не меняется
        if (value == 0)
            return;
        // Определяем точку, имеющую наибольший приоритет
        TrackPoint point;
        // Option id 1 prefers the GPS point and id 2 the cross point. If the preferred point was
        // not passed, the other one is used; if neither exists, the sign keeps its current point.
        // Option id 0 returns earlier and never moves the point.
        if (value == 1)
            point = gpsPoint;
        else
            point = crossPoint;
        // Проверяем инициализированность точки
        if (point == null)
            point = value == 1 ? crossPoint : gpsPoint;
        // Проверяем наличие точки
        if (point == null)
            return;
        // Устанавливаем определённую точку
        sign.setPoint(point);
    }

    /**
     * Обновление режима работы меню
     */
    private void getHostContext() {
        // Проверка состояния
        if (menu == null)
            return;
        // Кнопка "Удалить все данные" - не для нового знака
        menu.findItem(R.id.action_delete_data).setVisible(!newSign);
    }

    /**
     * Чтение основных данных
     * @return Признак успешности выполнения операции
     */
    private boolean getRootView() {
        // Получаем текущие данные
        Intent intent = super.getIntent();
        // Проверяем состояние
        if (intent == null)
            return false;
        // Получаем режим создания знака
        tracking = intent.getBooleanExtra("args_tracking", false);
        // Получаем идентификатор знака
        long id = intent.getLongExtra("args_sign_id", 0);
        // Получаем идентификатор маршрута
        long adventureId = intent.getLongExtra("args_adventure_id", 0);
        // Идентификатор маршрута для нового знака
        long trackId = tracking ? -1L : 0L;
        // Извлекаем имеющиеся точки
        gpsPoint = intent.getParcelableExtra("args_sign_point_gps");
        // The availability flags start true and are cleared only when the intent lacks that point.
        // onCreate offers a location option only for a point that was actually passed.
        if (gpsPoint == null)
            hasGpsPoint = false;
        crossPoint = intent.getParcelableExtra("args_sign_point_cross");
        if (crossPoint == null)
            hasCrossPoint = false;
        // Проверяем наличие идентификатора
        if (id == 0) {
            // Получаем точку расположения
            TrackPoint point = gpsPoint != null ? gpsPoint : crossPoint;
            // Проверяем состояние
            if (point == null)
                return false;
            // Знак создаётся
            newSign = true;
            // Создаём новую запись
            sign = new Sign(Shared.AppConfig.getSignType(), adventureId, point);
            // Устанавливаем режим создания знака
            sign.setTrackId(trackId);
            // Устанавливаем имя знака по заданному шаблону
            if (adventureId > 0) {
                // Получаем данные маршрута
                Adventure adventure = new Adventure(adventureId);
                // Получаем его имя
                String name = adventure.getName();
                // Проверяем наличие текста
                if ((name != null) && (name.length() > 0)) {
                    // Выбираем текущую базу данных
                    RetryingDatabase db = DatabaseManager.getCurrentPrimary();
                    // Выполняем запрос
                    Cursor cursor = db.rawQuery("select count(_id) from signs where adv_id = " + adventureId, null);
                    // Получаем количество знаков для текущего маршрута
                    if (cursor.moveToFirst())
                        name += " - " + (cursor.getInt(0) + 1);
                    // Закрываем запрос
                    cursor.close();
                    // Закрываем базу данных
                    db.close();
                    // Устанавливаем имя знака
                    sign.setNameNat(name);
                }
            }
            // Меняем подзаголовок
            super.setSubtitleRes(R.string.sign_add_pole);
        } else {
            // Загружаем существующую запись
            sign = new Sign(id);
            // An existing sign is read by its id, and its stored name becomes the subtitle.
            sign.load();
            // Отображаем заголовок
            super.setSubtitle(sign.getNameNat());
        }
        // Успешное выполнение операции
        return true;
    }

    /**
     * Удаление выбранного знака
     * @return Признак успешности выполнения операции
     */
    private boolean getItem() {
        // Проверяем состояние
        if (sign == null)
            return true;
        // Идентификатор знака
        final long id = sign.getId();
        // Проверяем состояние
        if (id == 0)
            return true;
        // Создаём собственный заголовок
        View title = DialogTitles.createTitleView(super.getLayoutInflater(),
                R.drawable.ic_launcher, super.getString(R.string.app_name));
        // Запрашиваем необходимость удаления
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_delete_sign_post) + "\n")
                        // Да
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    // Deleting also finishes the form with RESULT_OK, so the caller redraws its
                    // data.
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Удаляем данные знака
                        deleteSign(id);
                    }
                })
                        // Нет
                .setNegativeButton(R.string.label_no, null)
                        // Заголовок
                .setCustomTitle(title)
                        // Не закрывается кнопкой возврата
                .setCancelable(false)
                        // Создать форму
                .create();
        // Не закрывается при касании за пределами
        dialog.setCancelable(false);
        // With both cancel flags off, the dialog closes only through Yes or No.
        dialog.setCanceledOnTouchOutside(false);
        // Отобразить его
        dialog.show();
        // Успешное выполнение операции
        return true;
    }

    /**
     * Запрос сохранения данных знака
     * @return Признак успешности выполнения операции
     */
    private boolean confirmSave() {
        // Получаем название знака
        final String name = nameView.getText().toString().trim();
        // Проверяем наличие названия
        if (name.length() == 0) {
            // Показываем сообщение
            super.showMessageRes(R.string.alert_name);
            // Переходим к полю
            nameView.requestFocus();
            // Успешное выполнение операции
            return true;
        }
        // Вычисляем расстояние между реальными и проецированными точками
        double distance = 0;
        // A projected point is offered only when the Complex type is configured and both the real
        // and the second projected point exist. In every other case distance stays 0 and the sign
        // is saved at its real point without asking.
        if (Shared.AppConfig.getSignType() == Sign.Type.Complex) {
            // Производим расчёт расстояния
            if ((sign.getPoint() != null) && (sign.getProjectedPoint() != null))
                distance = sign.getPoint().distanceTo(sign.getProjectedPoint());
        }
        // Проверяем расстояние
        if (distance > 0) {
            // Создаём собственный заголовок
            View title = DialogTitles.createTitleView(super.getLayoutInflater(),
                    R.drawable.ic_launcher, super.getString(R.string.app_name));
            // Запрашиваем размещение на реальной или проецированной точках
            AlertDialog dialog = new AlertDialog.Builder(ActivitySign.this)
                    .setMessage("\n" + super.getString(R.string.msg_sign_projected_point, distance) + "\n")
                    // Проецированное расположение
                    .setPositiveButton(R.string.label_projected_point, new DialogInterface.OnClickListener() {
                        // Both choices save under the trimmed name that was read before the dialog
                        // was shown.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Сохраняем имя и проецированную точку
                            saveWithProjection(name);
                        }
                    })
                            // Реальное расположение
                    .setNegativeButton(R.string.label_real_point, new DialogInterface.OnClickListener() {
                        // The real point keeps the sign where the track placed it and ignores the
                        // projection.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Сохраняем имя и исходную точку
                            saveWithRealPoint(name);
                        }
                    })
                            // Отмена операции
                    .setNeutralButton(R.string.label_cancel, null)
                            // Заголовок
                    .setCustomTitle(title)
                            // Не закрывается кнопкой возврата
                    .setCancelable(false)
                            // Создать форму
                    .create();
            // Не закрывается при касании за пределами
            dialog.setCancelable(false);
            // With both cancel flags off, the dialog closes only through one of its three buttons.
            // Cancel leaves the sign unsaved and the form open.
            dialog.setCanceledOnTouchOutside(false);
            // Отобразить его
            dialog.show();
        } else {
            // Сохраняем данные на карте
            saveWithRealPoint(name);
        }
        // Успешное выполнение операции
        return true;
    }

    /**
     * Нажатие клавиши возврата на предыдущий уровень иерархии
     * @return Признак успешности выхода
     */
    private boolean confirmExit() {
        // Проверяем модификацию данных формы
        if (changed) {
            // Создаём собственный заголовок
            View title = DialogTitles.createTitleView(super.getLayoutInflater(),
                    R.drawable.ic_launcher, super.getString(R.string.app_name));
            // запрашиваем подтверждение операции
            new AlertDialog.Builder(ActivitySign.this)
                    .setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
                    // Да
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        // Yes here means leaving without saving, while No keeps the form open.
                        // confirmExit still returns true, so the back press is consumed while the
                        // question is shown.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Изменения не вносятся
                            finishWithoutSave();
                        }
                    })
                            // Нет
                    .setNegativeButton(R.string.label_no, null)
                            // Заголовок
                    .setCustomTitle(title)
                            // Создание формы
                    .show();
            // Отмена текущей операции
            return true;
        }
        // Проверяем ориентацию
        unlockOrientation();
        // Закрываем текущую форму
        super.finishActivity();
        // Возвращаем истинное значение результата
        return true;
    }

    /**
     * Закрытие текущей активности с отключением фиксации изменений
     */
    private void finishWithoutSave() {
        // Закрываем текущую активность
        super.finishActivity();
    }

    /**
     * Фиксация текущей ориентации
     */
    private void lockOrientation() {
        // Фиксируем ориентацию экрана
        super.setRequestedOrientation(orientation);
    }

    /**
     * Проверка ориентации перед выходом
     */
    private void unlockOrientation() {
        // Проверяем состояние
        if (orientation == 1000000) {
        }
    }

    /***************************************************************************
     * Реализация SignControl.SignClickListener
     **************************************************************************/

    /**
     * Выбор направления на проекции знака
     * @param degrees Градусное направление
     */
    @Override
    public void onSectorClick(int degrees) {
        // Убираем клавиатуру
        hideKeyboard();
        // Определяем окончание для направления
        int letterEnd = Sign.Direction.fromDegrees(degrees).getLetterEnd();
        // Обрабатываем в соответствии с видом знака
        if (sign.getType() == Sign.Type.Simple) {
            // Создаём форму для редактирования знака
            SignItemsDialog dialog = new SignItemsDialog();
            // Simple signs edit their items for the clicked direction in SignItemsDialog. The
            // result comes back through onDirectionChanged, which repaints every filled sector
            // from this sign.
            dialog.setSign(sign, degrees);
            // Устанавливаем обрабатывающего изменения знака
            dialog.setListener(new SignItemsDialog.SignItemsListener() {
                @Override
                public void onSignItemsApplied(Sign sign, Sign.Direction project) {
                    // Обновляем данные проекций знака
                    onDirectionChanged(sign, project);
                }
            });
            // Отображаем его
            dialog.show(getSupportFragmentManager(), "Sign");
        } else {
            // Получаем данные
            boolean isNew = false;
            // Complex signs keep their children looked up by the clicked angle in degrees. When
            // none exists yet, a Simple child is made with no point and adventure 0, bound to this
            // sign by its id; for an unsaved sign that id is still 0.
            Sign sign = this.sign.getChildren().findByDirectionIndex(degrees);
            if (sign == null) {
                sign = new Sign(Sign.Type.Simple, 0L, null);
                sign.setDirectionDegrees(degrees);
                sign.setParentId(this.sign.getId());
                isNew = true;
            }
            // Создаём форму для редактирования знака
            SignEditDialog dialog = new SignEditDialog();
            // isNew tells the dialog whether the child came from the lookup above or was just
            // made. letterEnd comes from the same clicked direction.
            dialog.setData(sign, isNew, letterEnd);
            // Устанавливаем обрабатывающего изменения знака
            dialog.setListener(new SignEditDialog.EditListener() {
                // A saved child goes through saveSign, which adds it to this sign, paints its
                // sector and marks the form changed.
                @Override
                public void onSaved(Sign sign) {
                    // Сохраняем его модификацию
                    saveSign(sign);
                }
            });
            // Отображаем его
            dialog.show(getSupportFragmentManager(), "Sign");
        }
    }

    /***************************************************************************
     * Переопределяемые переменные и методы базового класса
     **************************************************************************/

    /**
     * Получение данных о рисунке
     * @param path Путь к фотографии
     * @param photo Изображение фотографии
     */
    @Override
    protected void onPhotoLoaded(final String path, Bitmap photo) {
        // Устанавливаем путь к рисунку
        sign.setPhoto(path);
        // Отображаем полученный рисунок
        signControl.setPhoto(photo);
    }

    /**
     * Обрабатываем событие нажатия кнопки возврата назад
     * @return Признак заблокированности работы кнопки
     */
    @Override
    protected boolean interceptBackPressed() {
        // Пытаемся выйти из активности
        return confirmExit();
    }

    /**
     * Путь к фотографии знака
     * @return Путь к фотографии
     */
    @Override
    protected String disablePermanentMenuKey() {
        // Возвращаем путь к фотографии знака
        return sign.getPhoto();
    }

    /**
     * Запрос фотографии от панели знака
     */
    @Override
    public void onCameraClick() {
        // Фиксируем ориентацию
        lockOrientation();
        // Получаем рисунок на текущий знак
        showPhotoMenu(signControl);
    }

    /**
     * Создание формы
     * @param savedInstanceState Данные для восстановления формы
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Создание базовой формы
        super.onCreate(null);
        // Подключаем разметку
        setContentView(R.layout.activity_sign);
        // Получаем ориентацию экрана при установке
        orientation = Shared.getScreenOrientation(this);
        // Устанавливаем текущий режим при создании формы
        super.setTitle(R.string.app_name);
        super.setHomeButtonEnabled(true);
        // Панель знака
        signControl = (SignControl)super.findViewById(R.id.signControl);
        // Photo support lets the panel show the picture passed in onPhotoLoaded.
        signControl.setSupportsPhoto(true);
        // Sector and camera clicks from the panel arrive in onSectorClick and onCameraClick of
        // this form.
        signControl.setOnSignControlOnClickListener(this);
        // Поле ввода названия знака
        nameView = createAutoComplete(R.id.txtName, SearchData.SearchType.Native, new AutoCompleteWatcher.AutoCompleteListener() {
            // Every edit of the native name marks the form changed, but findExistingPhoto ignores
            // the call until initialized is set at the end of onCreate. Filling the fields from
            // the loaded sign therefore does not count as a user change and does not trigger the
            // exit prompt.
            @Override
            public void onChanged() {
                // Отмечаем изменение
                findExistingPhoto();
            }

            // A suggestion chosen in the native field puts the name it reports into the English
            // field.
            @Override
            public void onTextSet(String name) {
                // Передаём название в поле
                nameEnView.setText(name);
            }
        });
        // Поле английского названия знака
        nameEnView = createAutoComplete(R.id.txtNameEn, SearchData.SearchType.English, new AutoCompleteWatcher.AutoCompleteListener() {
            // The English field follows the same rule: text set by onCreate before initialized is
            // true is not counted as a change.
            @Override
            public void onChanged() {
                // Отмечаем изменение
                findExistingPhoto();
            }

            // A suggestion chosen in the English field fills the native field the same way.
            @Override
            public void onTextSet(String name) {
                // Передаём название в поле
                nameView.setText(name);
            }
        });
        // Поле комментария
        commentView = (TextView)super.findViewById(R.id.txtComment);
        // Поле высоты
        heightView = (EditText)super.findViewById(R.id.txtHeight);
        // Список вариантов, где находится знак
        whereSpinner = (Spinner)super.findViewById(R.id.spinWhere);
        // Option ids 0 to 3 equal their list positions. onWhereSelected passes the spinner
        // position as the attribute value, so the ids must stay in this order and without gaps.
        OptionListAdapter.OptionList list = OptionListAdapter.OptionList.create();
        list.add(0, getString(R.string.label_mark_on_tree));
        list.add(1, getString(R.string.label_mark_on_pole));
        list.add(2, getString(R.string.label_mark_on_pole_power));
        list.add(3, getString(R.string.label_mark_on_rock));
        OptionListAdapter adapter = new OptionListAdapter(this, list);
        whereSpinner.setAdapter(adapter);
        // Pole is the default until the loaded sign's value replaces it below.
        whereSpinner.setSelection(1);
        whereSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This can fire before the sign is loaded; onWhereSelected ignores it while sign
                // is null.
                onWhereSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Данные
        if (getRootView()) {
            // The panel layout depends on the sign type, so the type is set before any sector is
            // painted.
            signControl.setType(sign.getType());
            // Each existing child paints its own sector; Simple signs are repainted from their own
            // data below.
            for (Sign mod: sign.getChildren())
                signControl.markSectorFilled(mod);
            nameView.setText(sign.getNameNat());
            nameEnView.setText(sign.getNameEn());
            commentView.setText(sign.getComment());
            // The height is written back as text so that saveWithRealPoint can parse it.
            heightView.setText(Integer.toString(sign.getHeight()));
            // The stored value is used directly as a spinner position, so it must lie within 0 to
            // 3 as built above.
            whereSpinner.setSelection(sign.getWhereTo());
            loadPhoto(sign.getPhoto());
            // Отображаем заполненные проекции
            if (sign.getType() == Sign.Type.Simple)
                signControl.updateFilledSectors(sign);
            // Формируем список для выбора источника точки
            locationOptions = OptionListAdapter.OptionList.create();
            // Option 0 keeps the stored point and is offered only for an existing sign. A new sign
            // always has at least one of the two points, because getRootView returns false
            // otherwise and this block is skipped.
            if (!newSign)
                locationOptions.add(0, getString(R.string.point_stop));
            if (hasGpsPoint)
                locationOptions.add(1, getString(R.string.point_gps));
            if (hasCrossPoint)
                locationOptions.add(2, getString(R.string.point_cross));
            if (locationOptions.size() == 0) {
                // Убираем строку выбора источника точки
                View frame = super.findViewById(R.id.framePoint);
                frame.setVisibility(View.GONE);
            } else {
                // Заполняем список
                OptionListAdapter a = new OptionListAdapter(this, locationOptions);
                locationSpinner = (Spinner)super.findViewById(R.id.spinLocationType);
                locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Производим выбор источника точек
                        onLocationSelected(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // The adapter is attached after the listener, so the initial selection at position
                // 0 goes through onLocationSelected. For an existing sign that position is option
                // 0, which leaves the loaded point unchanged.
                locationSpinner.setAdapter(a);
            }
        }
        // Форма изначально скрывает клавиатуру
        super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Устанавливаем ориентацию
        lockOrientation();
        // Помечаем форму инициализированной
        initialized = true;
        // Пытаемся настроить меню
        getHostContext();
    }

    /**
     * Создание меню
     * @param menu Создаваемое меню
     * @return Возвращаем истинное значение для отображения меню
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Запоминаем меню
        this.menu = menu;
        // Загружаем меню из ресурсов
        super.getMenuInflater().inflate(R.menu.sign, menu);
        // Настраиваем состояние меню
        getHostContext();
        // Завершаем формирование меню
        return true;
    }

    /**
     * Выбор пункта меню
     * @param item Выбранный пункт
     * @return true - работа окончена, false - продолжить обработку события
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Получаем код выбранной команды
        int id = item.getItemId();
        // Home goes through the same unsaved-changes check as the back key.
        if (id == android.R.id.home) {
            // Запрос выхода из программы
            return confirmExit();
        }
        if (id == R.id.actions_sign_save) {
            // Запрос сохранения результатов
            return confirmSave();
        }
        // Delete is hidden for a new sign by getHostContext, and getItem does nothing for a sign
        // whose id is 0.
        if (id == R.id.action_delete_data) {
            // Запрос удаления результатов
            return getItem();
        }
        // Any other item is left to the base class.
        return super.onOptionsItemSelected(item);
    }
}
